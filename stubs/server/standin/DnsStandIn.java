/*
 * Stand-in for the network's DNS server (the one the phone's network hands out), on a loopback UDP
 * address: it answers a name in addresses with its IPv4 address (an A record), sends nothing back
 * for a name in unanswered and answers NXDOMAIN for any other name; it stops on close() or by itself
 * after its time limit.
 */
package server.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class DnsStandIn implements AutoCloseable {
    /** Name (without the final dot) to IPv4 address. */
    public final Map<String, String> addresses = new ConcurrentHashMap<>();
    public final Set<String> unanswered = ConcurrentHashMap.newKeySet();
    public final DatagramSocket socket;

    public DnsStandIn(InetSocketAddress address, long lifetimeMillis) throws IOException {
        socket = new DatagramSocket(address);
        long end = System.currentTimeMillis() + lifetimeMillis;
        Thread thread = new Thread(() -> serve(end), "standin-dns");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(long end) {
        byte[] buffer = new byte[512];
        try {
            while (true) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // A datagram that does not parse ends this loop and closes the socket, where a DNS
                // server would answer it with FORMERR and keep serving.
                Message query = new Message(Arrays.copyOf(buffer, packet.getLength()));
                String name = query.getQuestion().getName().toString(true);
                if (unanswered.contains(name)) {
                    continue;
                }
                Message reply = new Message(query.getHeader().getID());
                reply.getHeader().setFlag(Flags.QR);
                reply.addRecord(query.getQuestion(), Section.QUESTION);
                String address = addresses.get(name);
                if (address == null) {
                    reply.getHeader().setRcode(Rcode.NXDOMAIN);
                } else if (query.getQuestion().getType() == Type.A) {
                    reply.addRecord(new ARecord(query.getQuestion().getName(), DClass.IN, 60,
                            InetAddress.getByName(address)), Section.ANSWER);
                }
                byte[] out = reply.toWire();
                socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            }
        } catch (IOException e) {
            // closed, or its time is up
        } finally {
            socket.close();
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
