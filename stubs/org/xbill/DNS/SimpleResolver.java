/*
 * Stand-in written for the app, shadowing the served dnsjava jar's SimpleResolver: the base of the
 * app's own resolver (MoboResolver), which needs the server's and the local address and the id
 * counter as protected fields, and a send that goes through the udpclientSendrecv hook so that the
 * resolver can bind each socket. It asks one server over UDP; TCP and TSIG, which the app never
 * asks for, are refused. Only the members the resolver and the app call.
 */
package org.xbill.DNS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;

public class SimpleResolver implements Resolver {

    /** The server asked. */
    protected InetSocketAddress address;
    /** The local address each query's socket binds to; null for any. */
    protected InetSocketAddress localAddress;
    /** The next id that sendAsync hands out. */
    protected int uniqueID;

    private OPTRecord edns;
    private long timeoutMillis = 10_000;

    /** A resolver asking loopback until setAddress names the server. */
    public SimpleResolver() throws UnknownHostException {
        this("localhost");
    }

    public SimpleResolver(String hostname) throws UnknownHostException {
        address = new InetSocketAddress(InetAddress.getByName(hostname), 53);
    }

    public void setAddress(InetSocketAddress address) {
        this.address = address;
    }

    @Override
    public void setPort(int port) {
        address = new InetSocketAddress(address.getAddress(), port);
    }

    @Override
    public void setTCP(boolean flag) {
        // This throws, where dnsjava's resolver switches to TCP; send here also returns a
        // truncated reply as it is, with no retry over TCP.
        throw new UnsupportedOperationException("UDP only");
    }

    @Override
    public void setIgnoreTruncation(boolean flag) {
        throw new UnsupportedOperationException("UDP only");
    }

    @Override
    public void setEDNS(int level) {
        setEDNS(level, 0, 0, null);
    }

    /** Each query carries an OPT record with these values (payload size 0: 1280); level -1: none. */
    @Override
    public void setEDNS(int level, int payloadSize, int flags, List options) {
        edns = level < 0 ? null : new OPTRecord(payloadSize == 0 ? 1280 : payloadSize, 0, level, flags, options);
    }

    @Override
    public void setTSIGKey(TSIG key) {
        throw new UnsupportedOperationException("no TSIG");
    }

    @Override
    public void setTimeout(int secs, int msecs) {
        timeoutMillis = secs * 1000L + msecs;
    }

    @Override
    public void setTimeout(int secs) {
        setTimeout(secs, 0);
    }

    /** Sends the query once over UDP and answers the server's reply to it. */
    @Override
    public Message send(Message query) throws IOException {
        Message out = (Message) query.clone();
        if (edns != null && out.getOPT() == null) {
            out.addRecord(edns, Section.ADDITIONAL);
        }
        byte[] reply = udpclientSendrecv(out.toWire(), edns != null ? edns.getPayloadSize() : 512,
                System.currentTimeMillis() + timeoutMillis);
        Message response = new Message(reply);
        if (response.getHeader().getID() != out.getHeader().getID()) {
            throw new WireParseException("reply id " + response.getHeader().getID()
                    + " is not the query's " + out.getHeader().getID());
        }
        return response;
    }

    /** Sends on a thread of its own; the listener gets the returned id with the answer. */
    @Override
    public Object sendAsync(Message query, ResolverListener listener) {
        Integer id;
        synchronized (this) {
            id = uniqueID++;
        }
        Thread thread = new ResolveThread(this, query, id, listener);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    /** The hook send goes through: one datagram out, one back, by endTime (millis). */
    protected byte[] udpclientSendrecv(byte[] out, int max, long endTime) throws IOException {
        return UDPClient.sendrecv(localAddress, address, out, max, endTime, null);
    }
}
