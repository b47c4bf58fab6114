/*
 * Terminates one client TCP connection in user space, rebuilding TCP segments from parsed IP/TCP
 * headers and relaying the payload to an origin through a request handler. processPacket runs the
 * TCP state machine. It tracks the client's sequence numbers, accepts in-order payload into
 * readBuffer, and opens the handler on the first data. Handler output collects in writeBuffer;
 * flushDownstream sends it back as MSS-sized segments through writeBuffer(SslBufferStream,long)
 * and sendPayload, limited by the client's window. Selector events reach processKey2 under
 * selectorLock, and every packet write is serialized by writeLock. resetConnection must run before
 * a connection is used, to set addresses, header builders, zeroed counters and LISTEN.
 */
package app.dns2;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.ProxyControlBase;

import app.cache.error.WrappedException;
import app.cache.forwarding.ChunkBuffer;
import app.cache.forwarding.CacheRequestRouter;
import app.cache.forwarding.ClientConnection;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.DnsBlockDetector;
import app.cache.forwarding.Exchange;
import app.cache.forwarding.ExchangeMarker;
import app.cache.forwarding.Marker;
import app.cache.forwarding.PassThroughHandler;
import app.cache.forwarding.ProxySession;
import app.cache.forwarding.SslBufferStream;
import app.cache.usage.CacheService2;
import app.net.api.HttpConnection;
import app.prefs.CacheMode2;
import app.prefs.Diagnostics;
import app.prefs.PrefKey;

import net.ixvevel.codec.IpHeaderParser;
import net.ixvevel.codec.TcpHeaderParser;
import net.ixvevel.codec.TcpHeaderParser.TcpState;
import net.ixvevel.codec.TcpPacketBuilder;
import net.ixvevel.codec.TcpSynPacket;
import net.ixvevel.codec.TcpTimestampPacket;
import net.ixvevel.codec.TlsPacketUtils;
import net.rallaro.channel.ChannelContext;
import net.rallaro.channel.Selectable;
import net.rallaro.channel.SocketManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Client-facing TCP endpoint. Outgoing packets use remoteAddress as their source and localAddress
 * as their destination, so the client sees replies coming from the host it contacted.
 */
public class TcpConnection extends ClientConnection {

    /**
     * Sink that every outgoing segment is written to; isBlocked2 can also pause it.
     */
    public DnsHost packetWriter;
    public TcpState state = TcpState.LISTEN;
    /**
     * Set in handleSynPacket when the client's SYN carried a timestamp; it selects timestampHeader
     * over plainHeader for every later packet.
     */
    public boolean hasTimestamps;
    /**
     * Refreshed on each ACK received while ESTABLISHED.
     */
    public long lastClientActivityMillis;
    /**
     * Makes isBlocked2 run its checks only once per connection; resetConnection clears it.
     */
    public boolean addressChecked;
    public boolean httpSessionLogged;
    /**
     * Shared by all connections, so the debug "Blocking DoT" toast appears at most once per 60
     * seconds process-wide.
     */
    public static long lastBlockLogMillis;

    /**
     * Guards selector-side work: processKey, register, close, wakeSelector(true) and
     * releaseResources(true).
     */
    public final Object selectorLock = new Object();
    /**
     * Serializes every packet write and downstream flush so segments built from the shared header
     * builders never interleave.
     */
    public final Object writeLock = new Object();
    /**
     * Records which way data last moved: UPSTREAM in queueUpstreamBuffer, DOWNSTREAM in
     * flushDownstream.
     */
    public Direction direction;

    // Written from different threads, hence volatile
    public volatile boolean writingBuffer = false;

    // Written from different threads, hence volatile
    public volatile boolean handlerCreated = false;

    /**
     * Set once a handler has been opened or an HTTP request has been read; cleared when a stray
     * non-SYN packet arrives in LISTEN.
     */
    public volatile boolean handlerReady = false;

    // Connection state
    public volatile long clientNextSeq;
    /**
     * Sequence number of the last accepted client segment; a repeat of it is treated as a window
     * update only.
     */
    public volatile long lastClientSeq;
    /**
     * Acknowledgment number from the previous client ACK, used to count duplicate ACKs in
     * reackCount.
     */
    public volatile long lastAck;

    // Sequence number at the end of the buffered downstream data
    public volatile long seqOutBufferEnd;

    /**
     * Client's initial sequence number; describePacket prints sequence numbers relative to it.
     */
    public volatile long clientInitialSeq;
    public volatile int mss;
    /**
     * Raw window field from the client's latest packet; no scaling is applied.
     */
    public volatile int clientWindow;
    /**
     * Bytes the client can still accept: ack + clientWindow - seqOut, clamped at 0 and reduced by
     * sendPayload for each byte sent.
     */
    public volatile int remoteWindow;
    public int ipVersion;

    /**
     * Pipe whose sink is registered as clientKey for OP_WRITE, so a throttled connection is woken
     * to flush pending data.
     */
    public Pipe wakePipe;
    /**
     * Our next sequence number toward the client; the SYN and each FIN add one to it, and sent
     * payload adds its length.
     */
    public AtomicLong seqOut = new AtomicLong();
    public long lastActivityMillis = 0;
    /**
     * Consecutive duplicate ACKs seen while data is buffered; it drives retransmission and the
     * reset after 50.
     */
    public int reackCount = 0;

    public InetSocketAddress localAddress;
    public InetSocketAddress remoteAddress;

    /**
     * Port used as the source port of the SYN-ACK; resetConnection sets it from its sourcePort
     * argument. Ports 80 and 443 delay handler creation until the first payload.
     */
    public int serverPort;
    public TcpPacketBuilder plainHeader;
    public TcpTimestampPacket timestampHeader;

    /**
     * Reused for each SNI parse and emptied before each one.
     */
    public StringBuilder sniBuffer = new StringBuilder();

    public TcpConnection(int id, ProxySession proxySession, DnsHost channelWriter,
                         ExchangeMarker selectionHandler, SocketManager selectionListener,
                         Marker recycler, CacheService2 proxyControl,
                         ConnectionController connectionCloser, ChannelContext channelListener,
                         HttpConnection httpService, ProxyControlBase proxy) {
        super(id, proxySession, selectionHandler, selectionListener, recycler, proxyControl,
                connectionCloser, channelListener, httpService, proxy);
        this.packetWriter = channelWriter;
    }

    /**
     * Returns true when traffic to dstAddress must be refused, and runs at most once per
     * connection. A blocked address on port 853 whose IP is not in the primary server list for its
     * family, with DNS_PAUSE4DOT set, is not blocked: it raises a notification and pauses
     * packetWriter instead. Other blocked 853 traffic is refused with a rate-limited debug toast.
     * Any other blocked port is refused, and an unblocked address is refused only when the TCP
     * block config matches remoteHost and the port.
     */
    public final boolean isBlocked2(InetSocketAddress dstAddress) {
        if (addressChecked) {
            return false;
        }
        addressChecked = true;

        if (proxy.getRouteInfo().isAddressBlocked(dstAddress)) {
            if (dstAddress.getPort() == 853) {
                // Precedence: the IPv4 and IPv6 membership tests are ORed first, and the result is
                // then ANDed with the preference.
                if ((dstAddress.getAddress() instanceof Inet4Address &&
                        !DnsManager.primaryIpv4Servers.contains(dstAddress.getAddress().getHostAddress()) ||
                        dstAddress.getAddress() instanceof Inet6Address &&
                                !DnsManager.primaryIpv6Servers.contains(dstAddress.getAddress().getHostAddress())) &&
                        proxy.getSession().getBoolean(PrefKey.DNS_PAUSE4DOT)) {
                    logger.error("Incompatible DoT, pausing: server={} source=[{}, {}]",
                            dstAddress, type, remoteHost);

                    configHolder.showNotification(19, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCustomDnsIncompatibleTitle.name()),
                            LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCustomDnsIncompatibleMessage.name()),
                            true, true);

                    packetWriter.pause(false);

                    return false;
                }

                logger.warn("Blocking DoT: server={} source=[{}, {}]",
                        dstAddress, type, this.remoteHost);

                if (Diagnostics.debugEnabled && System.currentTimeMillis() - lastBlockLogMillis > 60000) {
                    lastBlockLogMillis = System.currentTimeMillis();
                    configHolder.showToast("Blocking DoT: " + dstAddress, 0);
                }

            } else {
                logger.warn("Blocking: {}", dstAddress);
            }
            return true;
        }

        // Second check, reached only when route info did not block the address; it needs a known
        // remoteHost.
        if (remoteHost != null && MoboConfigInstance.get().getGlobal().getTcpBlockConfig().isBlocked(this.remoteHost, dstAddress.getPort())) {
            return true;
        }

        return false;
    }

    // First payload byte looks like the start of an HTTP method, in either case
    public final boolean isHttpRequest(TcpHeaderParser packet) {
        // Letters C, D, G, H, O, P and T cover the first letters of CONNECT, DELETE, GET, HEAD,
        // OPTIONS, POST/PUT/PATCH and TRACE.
        byte first = packet.packet.buffer.get(packet.getHeaderEnd());
        return first == 'C' || first == 'D' || first == 'G' || first == 'H' || first == 'O' || first == 'P' ||
                first == 'T' || first == 't' || first == 'c' || first == 'd' || first == 'g' || first == 'h' ||
                first == 'o' || first == 'p';
    }

    @Override
    public final boolean processKey(SelectionKey key) {
        // Taking selectorLock keeps key handling from interleaving with register, close or a
        // locked resource release on another thread.
        synchronized (selectorLock) {
            return processKey2(key);
        }
    }

    /**
     * Matches any payload starting with 'P' or 'p', so PATCH counts as well as POST and PUT; such
     * requests go down the non-HTTP tunnel path in processPacket.
     */
    public final boolean isPostOrPut(TcpHeaderParser packet) {
        byte first = packet.packet.buffer.get(packet.getHeaderEnd());
        return first == 'P' || first == 'p';
    }

    /**
     * ESTABLISHED, CLOSE_WAIT, FIN_WAIT_1 and FIN_WAIT_2 count as established, because data may
     * still be sent toward the client in each of them.
     */
    public final boolean isNotEstablished(TcpState s) {
        return s != TcpState.ESTABLISHED && s != TcpState.CLOSE_WAIT &&
                s != TcpState.FIN_WAIT_1 && s != TcpState.FIN_WAIT_2;
    }

    // When request is done, finish packets
    public final void handleKeyClosed(SelectionKey key) throws IOException {
        // Lets the handler act on the ready key first; connectionClosed is only meaningful after
        // it has run.
        requestHandler.onReadable(key);
        if (requestHandler.connectionClosed) {
            // A close from the origin side becomes our FIN: ESTABLISHED moves to FIN_WAIT_1 and
            // CLOSE_WAIT moves to LAST_ACK. Other states send nothing.
            if (state == TcpState.ESTABLISHED) {
                sendFinTo(TcpState.FIN_WAIT_1);
            } else if (state == TcpState.CLOSE_WAIT) {
                sendFinTo(TcpState.LAST_ACK);
            }
            releaseResources(true);

            if (clientChannel != null) {
                channelCloser.close(clientChannel);
                clientChannel = null;
            }

            if (serverKey != null) {
                channelCloser.close(serverKey.channel());
                serverKey.attach(null);
                serverKey = null;
                this.setStashedConnectionInfo(null, null);
            }
        }

        // Marks the sequence number at which the current downstream buffer ends, if none is set.
        // Example: seqOut 1000 with 500 bytes buffered gives 1500, and an ACK of 1500 or more in
        // ESTABLISHED clears the buffer and asks the handler for more.
        if (seqOutBufferEnd == 0 && writeBuffer.remaining() > 0) {
            seqOutBufferEnd = seqOut.get() + writeBuffer.remaining();
            if (logger.isDebugEnabled()) {
                logger.debug("seqOutBufferEnd=" + seqOutBufferEnd);
            }
        }
    }

    /**
     * Handles one segment from the client in two stages. First the sequence number is classified
     * as a retransmission, a keepalive, a delayed packet, in-order or ahead. Segments that
     * survive, plus anything in LISTEN, then go through a switch on the current state.
     */
    public void processPacket(TcpHeaderParser packet, IpHeaderParser ipHeader) {
        updateLastActivity();

        if (logger.isTraceEnabled()) {
            logger.trace("Packet: " + getLocalAddress2() + " -> " + getRemoteAddress() + " " + describePacket(packet));
        }

        lastActivityMillis = System.currentTimeMillis();
        if (packet == null) {
            return;
        }
        long seq = packet.getSeq();
        long ack = packet.getAck();

        // A client RST aborts at once: handlers are recycled, both buffers are discarded and no
        // reply is sent.
        if (packet.hasFlag(TcpHeaderParser.RST)) {
            logger.info("Client reset: id={} state={} {}", id, state, logger.isDebugEnabled() ? "packet: " + describePacket(packet) : "");
            recycleHandlers();

            if (readBuffer != null) {
                readBuffer.reset();
            }

            if (writeBuffer != null) {
                writeBuffer.reset();
            }

            setState(TcpState.TIME_WAIT);
            return;
        }

        long tsVal = packet.getTsVal();
        // Echoes the client's timestamp in our timestamp option and stamps our own value with the
        // current time, so the next packet carries both.
        if (tsVal > 0) {
            timestampHeader.setTimestampEcho(tsVal);
            timestampHeader.setTimestampValue(System.currentTimeMillis());
        }

        if (seq < clientNextSeq) {
            // Same segment as the last accepted one, so the client is retransmitting; only its
            // window is taken, and pending data is flushed if the window opened.
            if (seq == lastClientSeq) {
                // Duplicate of the last packet, only update the window
                int rem = writeBuffer.remaining();
                clientWindow = packet.getWindow();

                if (logger.isTraceEnabled()) {
                    logger.trace("id={}, clientWin={}, scale={}, ack={}, seq={} seqIn={} seqOut={}",
                            id, clientWindow, 0, ack, seq, clientNextSeq, seqOut.get());
                }

                // Example: ack 5000, window 2000 and seqOut 6000 give 1000 bytes of room; with
                // seqOut 8000 the result is negative and clamps to 0.
                remoteWindow = Math.max(0, (int) (ack + clientWindow - seqOut.get()));
                if (rem > 0 && remoteWindow > 0) {
                    flushDownstream();
                }
                return;
            } else if (seq == clientNextSeq - 1) {
                sendAck(packet);
                // Segments less than 64 KiB behind are treated as late duplicates and dropped;
                // anything further behind resets the connection.
                return;
            } else if (clientNextSeq - seq < 65536L) {
                // Delayed packet, ignore
                logger.info("Ignoring unexpected packet. id=" + id + ", diff=" + (clientNextSeq - seq) +
                        ", client: " + describeState() +
                        (logger.isInfoEnabled() ? ", packet: " + describePacket(packet) : ""));
                return;
            } else {
                logger.warn("Unexpected packet. client: " + describeState() +
                        (logger.isInfoEnabled() ? ", packet: " + describePacket(packet) : ""));
                sendRst();
                return;
            }
        } else if (seq == clientNextSeq) {
            // Update window before we might send anything to the origin
            int rem = writeBuffer.remaining();
            clientWindow = packet.getWindow();

            if (logger.isTraceEnabled()) {
                logger.trace("id={}, clientWin={}, scale={}, ack={}, seq={} seqIn={} seqOut={}",
                        id, clientWindow, 0, ack, seq, clientNextSeq, seqOut.get());
            }

            remoteWindow = Math.max(0, (int) (clientWindow + ack - seqOut.get()));
            if (rem > 0 && remoteWindow > 0) {
                flushDownstream();
            }
        } else if (getState() != TcpState.LISTEN) {
            logger.info("Unexpected forward packet. client: " + describeState() +
                    (logger.isInfoEnabled() ? ", packet: " + describePacket(packet) : ""));
            return;
        }

        switch (getState()) {
            case LISTEN:
                if (packet.hasFlag(TcpHeaderParser.SYN)) {
                    // handleSynPacket sends the SYN-ACK; the state changes only after it has run.
                    handleSynPacket(packet, ipHeader);
                    setState(TcpState.SYN_RECEIVED);
                    clientWindow = packet.getWindow();
                    remoteWindow = clientWindow;
                } else {
                    logger.info("Unexpected packet while in LISTEN. dst=" + remoteAddress + ", packet: " + describePacket(packet));
                    // Records the stray segment so the RST sent next acknowledges it; sendRst also
                    // moves the state to TIME_WAIT.
                    clientNextSeq = seq + packet.getPayloadLength();
                    lastClientSeq = seq;
                    sendRst();
                    handlerReady = false;
                }
                break;
            case SYN_RECEIVED:
                if (packet.hasFlag(TcpHeaderParser.ACK)) {
                    setState(TcpState.ESTABLISHED);
                    clientWindow = packet.getWindow();
                    remoteWindow = clientWindow;

                    // Only HTTP and HTTPS ports wait for the first payload to pick the handler
                    // type; every other port, and all traffic in passthrough-only mode, gets a
                    // tunnel as soon as the handshake completes.
                    if ((serverPort != 80 && serverPort != 443) || CacheRequestRouter.debugMode == CacheMode2.PASSTHROUGH_ONLY) {
                        openNonHttpSession(packet);
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Connection established");
                    }
                } else {
                    logger.info("Unexpected packet while in SYN_RECEIVED. dst=" + remoteAddress + ", packet: " + describePacket(packet));
                }
                break;
            case ESTABLISHED: {
                // When readBuffer is full the payload is not accepted and clientNextSeq is not
                // advanced, so the client must resend it later; the advertised window is already 0
                // in that case.
                if (readBuffer.freeSpace() > 0) {
                    int headerLen = packet.getHeaderEnd();
                    int payloadLen = packet.getPayloadLength();
                    if (payloadLen > 0) {
                        clientNextSeq = seq + payloadLen;
                        lastClientSeq = seq;

                        clientWindow = packet.getWindow();

                        if (logger.isTraceEnabled()) {
                            logger.trace("id={}, clientWin={}, scale={}, ack={}, lastSeq={} seqIn={} seqOut={}",
                                    id, clientWindow, 0, ack, lastClientSeq, clientNextSeq, seqOut.get());
                        }

                        // Use latest window
                        remoteWindow = Math.max(0, (int) (clientWindow + ack - seqOut.get()));

                        if (logger.isTraceEnabled()) {
                            logger.trace("Transferring buffer " + packet.getPacket().getChannelId() + " to handler" + id);
                        }

                        // Client data for the origin: queue it upstream
                        queueUpstreamBuffer(packet.getPacket(), headerLen, payloadLen);

                        if (logger.isDebugEnabled()) {
                            logger.debug("Vpn -> id={}, read={}, free={}, seq={} ({}), bufferId={}", id,
                                    payloadLen, readBuffer.freeSpace(), seq, seq - clientInitialSeq, packet.getPacket().getChannelId());
                        }

                        try {
                            // The first payload decides this: true if it is a TLS handshake
                            // record. A later packet that is not TLS application data then clears
                            // a true value.
                            if (throttleWhitelisted == null) {
                                throttleWhitelisted = TlsPacketUtils.isHandshake(packet);
                            } else if (throttleWhitelisted && !TlsPacketUtils.isApplicationData(packet)) {
                                throttleWhitelisted = false;
                                logger.debug("Handshake done (can throttle)");
                            }

                            if (getType() == -2) {
                                proxy.getTracker().clearState();
                            }

                            // A blocked destination throws PortUnreachableException, which the
                            // catch below turns into an RST with a short log line.
                            if (isBlocked2(remoteAddress)) {
                                throw new PortUnreachableException("Blocking: app=" + getRemoteHost() + " dest=" + remoteAddress);
                            }

                            boolean postOrPut = isPostOrPut(packet);
                            if (!handlerCreated && (requestHandler == null || !requestHandler.isConnected2())) {
                                // TLS handshakes, payloads that do not look like HTTP, and
                                // POST/PUT-like requests get an opaque tunnel; other HTTP requests
                                // are parsed by readRequest instead.
                                if (request == null && (throttleWhitelisted || !isHttpRequest(packet) || postOrPut)) {
                                    handlerCreated = true;

                                    // Opens the connection to the origin server
                                    requestHandler = ((CacheRequestRouter) handlerPool).handleRequest(getConnectionKey(), null, getType());
                                    String sniHost = null;
                                    if (throttleWhitelisted) {
                                        sniBuffer.setLength(0); // Reset SNI buffer for a possibly new TLS connection
                                        int sniRes = 0;
                                        try {
                                            // Parses the SNI host name out of the ClientHello in
                                            // the packet payload; a positive result means a name
                                            // was written to sniBuffer.
                                            sniRes = TlsPacketUtils.parseSni(packet.getPacket().getBuffer().array(), headerLen, payloadLen, sniBuffer);
                                        } catch (Exception e) {
                                            // Unparsable record, treated as having no SNI
                                        }
                                        if (logger.isInfoEnabled()) {
                                            logger.info("SNI: {} id={} result={} RH.hostname={}", sniBuffer, id, sniRes, this.getConnectionKey());
                                        }
                                        if (sniRes > 0) {
                                            sniHost = sniBuffer.toString();
                                            // Keeps the same IP but attaches the SNI name to it;
                                            // setRemoteAddress also looks up an account for the
                                            // new address.
                                            setRemoteAddress(InetAddress.getByAddress(sniHost, remoteAddress.getAddress().getAddress()),
                                                    remoteAddress.getPort());
                                        } else if (logger.isTraceEnabled()) {
                                            logger.trace("Can't parse TLS for SNI: " + headerLen + ", " + payloadLen);
                                            logger.trace(TlsPacketUtils.toHex(packet.getPacket().getBuffer().array(), headerLen, payloadLen));
                                        }
                                    }

                                    logger.debug("id={}, Client opening non-http session. dst={}", id, remoteAddress);

                                    // Checked before opening, so the handler can be flagged as
                                    // redirected right after open.
                                    boolean redirect = DnsBlockDetector.checkBlocked(sniHost, getRemoteAddress(),
                                            packet.getPacket().getBuffer(), headerLen,
                                            new String[]{getRemoteHost(), getRemoteName()}, throttleWhitelisted, proxy, configHolder);
                                    throttle.applyThrottle(getType(), sniHost, true);
                                    logThrottle(sniHost, null);

                                    // Opens the origin connection with this connection's buffers:
                                    // writeBuffer receives origin data and readBuffer supplies
                                    // client data. Throttling is enabled whenever a positive rate
                                    // is configured.
                                    requestHandler.open(id, this, writeBuffer, readBuffer, null,
                                            getRemoteAddress(), null, responseCache,
                                            true/*nonHttp*/, false, throttle.getThrottleKbps() > 0, postOrPut,
                                            connectionInfo, false);
                                    requestHandler.setHost(sniHost != null ? sniHost : remoteAddress.getAddress().getHostAddress());
                                    requestHandler.setRedirected(redirect);

                                    handlerReady = true;
                                    // Lets the handler fill writeBuffer straight away, then sends
                                    // whatever it produced.
                                    requestHandler.writeRequest(writeBuffer);
                                    flushDownstream();
                                } else if (readRequest()) {
                                    handlerReady = true;
                                    if (!httpSessionLogged) {
                                        httpSessionLogged = true; // http session details are only logged once
                                        logger.debug("id={}, Client opening http session. dst={}", id,
                                                host + "/" + remoteAddress.getAddress().getHostAddress() + ":" + remoteAddress.getPort());
                                    }
                                }
                            } else if (requestHandler == null) {
                                logger.warn("Request handler null");
                                readBuffer.clearBuffers();
                                throw new ClosedChannelException();
                            } else {
                                requestHandler.close();
                            }
                        } catch (Exception e) {
                            if (e instanceof PortUnreachableException) {
                                logger.warn(e.getMessage());
                            } else {
                                logger.warn("TCPHandler.processSycned", e);
                            }
                            sendRst();
                            readBuffer.reset();
                            writeBuffer.reset();
                        }
                    }
                }

                // Runs for every segment in this state, with or without payload, because the
                // window may have just opened.
                flushDownstream();

                if (packet.hasFlag(TcpHeaderParser.ACK)) {
                    lastClientActivityMillis = System.currentTimeMillis();
                    // Everything we sent has been acknowledged.
                    if (ack == seqOut.get()) {
                        reackCount = 0;

                        // The client has acknowledged through the end of the buffered response, so
                        // the buffer can be cleared and refilled from the handler.
                        if (seqOutBufferEnd > 0 && ack >= seqOutBufferEnd) {
                            seqOutBufferEnd = 0;
                            if (logger.isDebugEnabled()) {
                                logger.debug("Client caught up, clearing buffer");
                            }
                            writeBuffer.clearBuffers();

                            if (requestHandler != null) {
                                requestHandler.writeRequest(writeBuffer);
                                flushDownstream();
                            }
                        }

                        // A FIN is handled only once all our data is acknowledged. The FIN takes
                        // one sequence number, so clientNextSeq is seq + 1. break leaves the
                        // switch before lastAck is updated.
                        if (packet.hasFlag(TcpHeaderParser.FIN)) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Vpn -> id=" + id + ", read=EOF, remIn=" + readBuffer.remaining() +
                                        ", remOut=" + writeBuffer.remaining() + ", win=" + remoteWindow + ", state=" + getState());
                            }

                            if (packet.getPayloadLength() > 0) {
                                logger.warn("Unexpected FIN with payload");
                            }

                            clientNextSeq = seq + 1;
                            lastClientSeq = seq;

                            sendFinWithPacket(packet, TcpState.TIME_WAIT);
                            break;
                        }

                        // When the request is done, we start our own close with a FIN and move to
                        // FIN_WAIT_1.
                        if (hasTimedOut()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Done with request, closing");
                            }
                            sendFinWithPacket(packet, TcpState.FIN_WAIT_1);
                        }

                        try {
                            updateInterestOps();
                            if (requestHandler != null) {
                                requestHandler.close();
                            }
                        } catch (Exception e) {
                            logger.warn("While updating ops", e);
                        }

                    } else if (ack == lastAck && packet.getPayloadLength() == 0 &&
                            writeBuffer.getDataEnd() > 0 && !packet.hasFlag(TcpHeaderParser.FIN)) {

                        if (reackCount > 50) {
                            logger.warn("Too many reacks, resetting");
                            reackCount = 0;
                            sendRst();
                            return;
                        }

                        // Retransmission starts on the third consecutive duplicate. The first two
                        // only raise reackCount from 0 to 2.
                        if (reackCount > 1) {
                            // Resend unacknowledged data
                            int toSend = (int) (seqOut.get() - ack);

                            int start = writeBuffer.getDataEnd() - toSend;

                            try {
                                writeBuffer.setReadPosition(start);

                                if (logger.isDebugEnabled()) {
                                    logger.debug("Client reack! Resending data, ack=" + ack + " lastAck=" + lastAck +
                                            " win=" + remoteWindow +
                                            " bufferDownstream.getRemainingData=" + writeBuffer.remaining() +
                                            " seqOut=" + seqOut.get() + " len=" + toSend + " start=" + start);
                                }

                                // delete=false leaves seqOut unchanged, because these bytes were
                                // already counted; rewindToMark then restores the read position
                                // moved by setReadPosition.
                                sendPayload(ack, start, toSend, false, false);

                                writeBuffer.rewindToMark();
                            } catch (WrappedException e) {
                                logger.error("Reack failed {}: lastAck={} win={} bufferRemaining={} seqOut={} len={} start={}",
                                        e.getMessage(), lastAck, remoteWindow, writeBuffer.remaining(), seqOut.get(), toSend, start);
                                reackCount = 0;
                                sendRst();
                                return;
                            }
                        }
                        reackCount++;
                    }
                    lastAck = ack;
                }
                break;
            }
            case FIN_WAIT_1:
                // The ACK covers our FIN only when it equals seqOut, which already includes the
                // FIN's one sequence number.
                if (ack == seqOut.get() && packet.hasFlag(TcpHeaderParser.ACK)) {
                    setState(TcpState.FIN_WAIT_2);
                    // FIN and ACK in one segment: the client closes at the same time, so we
                    // acknowledge it and finish straight away.
                    if (packet.hasFlag(TcpHeaderParser.FIN)) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Vpn -> id=" + id + ", read=EOF, remIn=" + readBuffer.remaining() +
                                    ", remOut=" + writeBuffer.remaining() + ", win=" + remoteWindow + ", state=" + getState());
                        }

                        clientNextSeq = seq + 1;
                        lastClientSeq = seq;
                        sendAck(packet);
                        setState(TcpState.TIME_WAIT);
                        readBuffer.clearBuffers();
                        writeBuffer.clearBuffers();
                    }
                }
                break;
            case FIN_WAIT_2:
                // The client's FIN completes our half-close; it is ACKed and both buffers are
                // dropped.
                if (ack == seqOut.get() && packet.hasFlag(TcpHeaderParser.FIN)) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Vpn -> id=" + id + ", read=EOF, remIn=" + readBuffer.remaining() +
                                ", remOut=" + writeBuffer.remaining() + ", win=" + remoteWindow + ", state=" + getState());
                    }

                    clientNextSeq = seq + 1;
                    lastClientSeq = seq;
                    sendAck(packet);
                    setState(TcpState.TIME_WAIT);
                    readBuffer.clearBuffers();
                    writeBuffer.clearBuffers();
                }
                break;
            case CLOSE_WAIT:
                // Only the ACK number is recorded here; data can still flow downstream until the
                // handler closes and handleKeyClosed sends our FIN.
                lastAck = ack;
                break;
            case CLOSING:
                if (packet.hasFlag(TcpHeaderParser.ACK)) {
                    setState(TcpState.TIME_WAIT);
                }
                break;
            case LAST_ACK:
                // We wrote out the final FIN and should receive its ACK
                lastAck = ack;
                // Our final FIN is acknowledged once ack equals seqOut, which includes the FIN.
                if (ack == seqOut.get() && packet.hasFlag(TcpHeaderParser.ACK)) {
                    setState(TcpState.CLOSED);
                }
                break;
            case CLOSED:
                if (packet.getPayloadLength() > 0) {
                    logger.warn("Got packet after close");
                }
                // A FIN after close means our earlier ACK was probably lost, so it is acknowledged
                // again.
                if (packet.hasFlag(TcpHeaderParser.FIN)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Vpn -> id=" + id + ", read=EOF, remIn=" + readBuffer.remaining() +
                                ", remOut=" + writeBuffer.remaining() + ", win=" + remoteWindow + ", state=" + getState());
                    }

                    clientNextSeq = seq + 1;
                    lastClientSeq = seq;

                    sendAck(packet);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onHeaders(Exchange requestHandler) {
        // Whichever handler delivers headers first becomes the primary; the other is dropped.
        switchHandler(requestHandler);
    }

    /**
     * Handles one ready key. It returns true when this connection is finished with the key: the
     * state is not established, the request was cancelled, the key is unknown, or an error forced
     * a reset.
     */
    public boolean processKey2(SelectionKey key) {
        updateLastActivity();

        boolean done;
        if (!isNotEstablished(state)) {
            if (!cancelled) {
                if (key.isValid()) {
                    try {
                        // A key from the primary handler confirms it as the winner and drops any
                        // secondary one.
                        if (requestHandler != null && key == ((PassThroughHandler) requestHandler).ourKey) {
                            if (logger.isDebugEnabled()) {
                                try {
                                    logger.debug("Key ops: " + key.readyOps());
                                } catch (Exception e) {
                                    logger.debug("Error from key.readyOps", e);
                                }
                            }

                            switchHandler(requestHandler);
                            handleKeyClosed(key);
                        } else if (secondaryHandler != null && key == ((PassThroughHandler) secondaryHandler).ourKey) {
                            switchHandler(secondaryHandler);
                            handleKeyClosed(key);
                        } else if (key == clientKey && wakePipe != null) {
                            // Wake pipe key
                            flushDownstream();
                        } else {
                            // A key matching no handler is drained; if nothing is left to send it
                            // is cancelled and the connection is marked timed out.
                            int remaining = flushDownstream();
                            if (logger.isTraceEnabled()) {
                                logger.trace("requestHandler==null, remaining=" + remaining);
                            }

                            if (remaining == 0) {
                                logger.warn("Key without handler! key={}", key);
                                key.attach(null);
                                key.cancel();
                                timedOut = true;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("RequestHandler threw", e);
                        // An exception while ESTABLISHED resets the client and ends processing at
                        // once; in other states processing carries on.
                        if (state == TcpState.ESTABLISHED) {
                            logger.error("Resetting");
                            sendRstPacket(true);
                            setState(TcpState.TIME_WAIT);
                            return true;
                        }
                    }

                    flushDownstream();

                    updateInterestOps();
                }
                done = false;
            } else {
                logger.warn("Cancelled request");
                done = true;
            }
        } else {
            done = true;
        }

        // Any key that is neither clientKey nor the current primary handler's key but still has an
        // attachment is reported and treated as finished.
        if (clientKey != key && key.attachment() != null && (requestHandler == null || key != ((PassThroughHandler) requestHandler).ourKey)) {
            logger.warn("Unknown key, ourKey={}, key={}, requestHandler={}, key.attachment={}", clientKey, key, requestHandler, key.attachment());
            return true;
        }

        return done;
    }

    /**
     * Same as releaseResources, but failures are only logged, so recycle never throws.
     */
    public void recycleQuietly(boolean cancel) {
        try {
            releaseResources(cancel);
        } catch (Exception e) {
            logger.error("Error recycling: " + id, e);
        }
    }

    /**
     * With cancel set, handler recycling takes selectorLock, so it cannot run while a key of this
     * connection is being processed.
     */
    public void releaseResources(boolean cancel) {
        if (cancel) {
            synchronized (selectorLock) {
                super.recycleHandlers();
            }
        } else {
            super.recycleHandlers();
        }
    }

    /**
     * Replaces any existing pipe. A pipe sink is normally writable, so while OP_WRITE is set this
     * key fires on every select and gives the connection repeated chances to flush.
     */
    public void createWakePipe(Selector selector) {
        closePipe();
        try {
            wakePipe = Pipe.open();
            Pipe.SinkChannel sinkChannel = wakePipe.sink();
            sinkChannel.configureBlocking(false);
            clientKey = sinkChannel.register(selector, SelectionKey.OP_WRITE, this);

            logger.trace("Registered pipe, pipe={}, ourKey={}", wakePipe, clientKey);
        } catch (Exception e) {
            logger.error("Error creating pipe", e);
        }
    }

    public void attachSocket(Selectable.Registration registration) throws IOException {
        // A pending other handler takes priority; in that case no selector is stored and no pipe
        // is created.
        if (otherHandlerPending) {
            registerOtherHandler();
        } else {
            selector = registration.selector;

            // Register a wake pipe for throttled requests
            if (throttle.getThrottleKbps() > 0) {
                createWakePipe(registration.selector);
            }

            if (requestHandler == null) {
                logger.warn("requestHandler null");
            } else {
                Exchange.ExchangeStats responseSource = ((PassThroughHandler) requestHandler).responseSource;
                // The handler is registered only when it has no response source or its response is
                // complete; only then is the registry adopted as recycler.
                boolean written = responseSource == null || responseSource.isComplete();
                if (written) {
                    requestHandler.register(registration.selector);
                    this.recycler = registration.keyRegistry;
                }
            }
        }
    }

    @Override
    public void recycle() {
        recycleQuietly(true);
    }

    /**
     * Uses the client's own acknowledgment number as our sequence number instead of seqOut, so the
     * ACK lines up with what the client last acknowledged.
     */
    public void sendAck(TcpHeaderParser tcp) {
        synchronized (writeLock) {
            sendPacketWithSeq(TcpHeaderParser.ACK, tcp.ack);
        }
    }

    /**
     * The state is set in finally, so it changes even if writing the FIN throws. Nothing is sent
     * once the connection is already CLOSED.
     */
    public void sendFinTo(TcpState state) {
        wakeSelector(true);

        if (this.state == TcpState.CLOSED) {
            return;
        }

        try {
            synchronized (writeLock) {
                sendPacket(TcpHeaderParser.FIN | TcpHeaderParser.ACK);
                seqOut.getAndIncrement(); // FIN takes one sequence number
            }
        } finally {
            setState(state);
        }
    }

    /**
     * Same as sendFinTo, but the FIN's sequence number is the client's acknowledgment number from
     * the triggering packet.
     */
    public void sendFinWithPacket(TcpHeaderParser tcp, TcpState state) {
        wakeSelector(true);

        if (this.state == TcpState.CLOSED) {
            return;
        }

        try {
            synchronized (writeLock) {
                sendPacketWithSeq(TcpHeaderParser.FIN | TcpHeaderParser.ACK, tcp.ack);
                seqOut.getAndIncrement();
            }
        } finally {
            setState(state);
        }
    }

    @Override
    public void onSelectorChanged(Selector newSelector) {
        // A pipe already registered is kept; only a throttled connection with no client key gets a
        // new pipe on the new selector.
        if (clientKey != null) {
            return;
        }

        // If we have a wake pipe registered for a throttled request
        if (throttle.getThrottleKbps() > 0) {
            createWakePipe(newSelector);
        }
    }

    /**
     * Sends a header-only segment at seqOut, acknowledging clientNextSeq.
     */
    public final void sendPacket(int flags) {
        writePacket(flags, readBuffer, writeBuffer, logger, localAddress, remoteAddress,
                seqOut.get(), clientNextSeq, id, remoteWindow, state, hasTimestamps ?
                        timestampHeader : plainHeader, packetWriter);
    }

    @Override
    public void onComplete() {
        // Acknowledges everything received once the handler reports completion.
        synchronized (writeLock) {
            sendPacket(TcpHeaderParser.ACK);
        }
    }

    public final void sendPacketWithSeq(int flags, long seq) {
        writePacket(flags, readBuffer, writeBuffer, logger, localAddress, remoteAddress, seq,
                clientNextSeq, id, remoteWindow, state, hasTimestamps ?
                        timestampHeader : plainHeader, packetWriter);
    }

    /**
     * Builds and writes a header-only segment. The advertised window is the free space in
     * readBuffer, so a full upstream buffer tells the client to stop sending. Most arguments are
     * passed in, but the window and the builder comparison use this connection's fields.
     */
    public final void writePacket(int flags, SslBufferStream bufferUpstream, SslBufferStream bufferDownstream,
                                  Logger logger, InetSocketAddress localAddress, InetSocketAddress remoteAddress,
                                  long seqOut, long nextSeqIn, int id, int remoteWindow, TcpState state,
                                  TcpPacketBuilder sourceBuilder, DnsHost channelWriter) {

        synchronized (writeLock) {
            int win = getFreeReceiveSpace();
            if (logger.isTraceEnabled()) {
                if (sourceBuilder == timestampHeader) {
                    // The value logged as tsecr is read straight out of the timestamp header
                    // builder's buffer.
                    logger.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}, tsecr={}",
                            localAddress, localAddress.getPort(), remoteAddress, seqOut,
                            nextSeqIn, flags, TcpHeaderParser.flagsToString(flags), win,
                            (long) timestampHeader.buffer.getInt(timestampHeader.headerLength + 20 + 6));
                } else {
                    logger.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}",
                            localAddress, localAddress.getPort(), remoteAddress, seqOut, nextSeqIn,
                            flags, TcpHeaderParser.flagsToString(flags), win);
                }
            } else if (logger.isDebugEnabled() && (flags & TcpHeaderParser.FIN) != 0) {
                logger.debug("Vpn <- id=" + id + ", wrote=EOF, remIn=" + bufferUpstream.remaining() +
                        ", remOut=" + bufferDownstream.remaining() + ", win=" + remoteWindow + ", seq=" + seqOut +
                        ", state=" + state);
            }

            sourceBuilder.setWindow(win);
            sourceBuilder.finalizeChecksum(0, seqOut, nextSeqIn, flags);
            try {
                channelWriter.write(sourceBuilder, null);
            } catch (ClosedChannelException e) {
                // Channel already closed, the packet is dropped
            } catch (IOException e) {
                logger.error("Error writing packet", e);
            }
        }
    }

    /**
     * Sends up to length bytes of writeBuffer, starting at offset start and numbered from seqIn,
     * in segments of at most mss, capped by remoteWindow. It returns the bytes sent, 0 when the
     * window is closed, and -1 on failure unless the THROW_RUNTIME_EXCEPTION preference rethrows.
     * delete=true moves seqOut forward to match; reackCount retransmission passes false.
     */
    public int sendPayload(long seqIn, int start, long length, boolean delete, boolean encrypt) {

        if (remoteWindow < 1) {
            if (logger.isTraceEnabled()) {
                logger.trace("Vpn <- id=" + id + ", wrote=0, win=" + remoteWindow +
                        ", remOut=" + writeBuffer.remaining());
            }
            return 0;
        }

        try {
            // Use smaller of our buffer size or remote window
            int win = remoteWindow;
            length = Math.min(length, win);

            ByteBuffer payloadBuffer = writeBuffer.getReadBuffer();

            // The state is copied once, so the loop condition checks the state as it was on entry.
            // Example: length 3000, mss 1400 and window 5000 give segments of 1400, 1400 and 200.
            TcpState state = this.state;
            TcpPacketBuilder sourceBuilder = hasTimestamps ? timestampHeader : plainHeader;
            int win2 = win;
            int written = 0;

            while (written < length && (state == TcpState.ESTABLISHED || state == TcpState.CLOSE_WAIT)) {

                int toWrite = (int) (length - written);
                if (toWrite > mss) {
                    toWrite = mss;
                }

                payloadBuffer.position(start + written);
                payloadBuffer.limit(start + written + toWrite);

                sourceBuilder.setWindow(getFreeReceiveSpace());

                // The header and pseudo-header checksum come first; the payload slice is then
                // added to the running sum.
                long payloadSum = sourceBuilder.writeHeaderAndChecksum(0, seqIn, clientNextSeq,
                        TcpHeaderParser.PSH | TcpHeaderParser.ACK, payloadBuffer.remaining());
                payloadSum = sourceBuilder.checksummer.accumulate(payloadSum, payloadBuffer, payloadBuffer.position(), payloadBuffer.remaining());

                // Stores the ones' complement of the sum in the TCP checksum field, at offset 16
                // of the TCP header.
                sourceBuilder.buffer.putShort(sourceBuilder.headerLength + 16, (short) (~payloadSum & 0xFFFF));

                sourceBuilder.buffer.rewind();

                try {
                    if (logger.isTraceEnabled()) {
                        if (hasTimestamps) {
                            logger.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}, tsecr={}",
                                    localAddress, localAddress.getPort(), remoteAddress, seqOut.get(),
                                    clientNextSeq, TcpHeaderParser.PSH | TcpHeaderParser.ACK,
                                    TcpHeaderParser.flagsToString(TcpHeaderParser.PSH | TcpHeaderParser.ACK), win2,
                                    (long) timestampHeader.buffer.getInt(timestampHeader.headerLength + 20 + 6));
                        } else {
                            logger.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}",
                                    localAddress, localAddress.getPort(), remoteAddress, seqOut.get(),
                                    clientNextSeq, TcpHeaderParser.PSH | TcpHeaderParser.ACK,
                                    TcpHeaderParser.flagsToString(TcpHeaderParser.PSH | TcpHeaderParser.ACK), win2);
                        }
                    }

                    // The write variant that takes connectionCount is used only when that count is
                    // positive.
                    if (connectionCount > 0) {
                        this.packetWriter.write(sourceBuilder, payloadBuffer, connectionCount);
                    } else {
                        this.packetWriter.write(sourceBuilder, payloadBuffer);
                    }
                    seqIn += toWrite;
                    written += toWrite;

                    if (delete) {
                        seqOut.set(seqIn);
                    }

                    win2 -= toWrite;

                    if (win2 > win) {
                        logger.warn("*** wrong calc, Vpn <- id={}, toWrite={}, wrote={}, oWin={}, remWin={}, remData={}",
                                id, toWrite, written, win, remoteWindow, writeBuffer.remaining());
                    }
                } catch (Exception e) {
                    // A failed segment ends the loop; segments already written are still counted
                    // below.
                    logger.error(String.format("Packet error start:%d, wrote:%d, total:%d, mss:%d ", start, written, length, mss), e);
                    break;
                }
            }

            if (!encrypt) {
                // Bytes sent are removed from writeBuffer unless encrypt is set.
                writeBuffer.consume(written, false);
            }
            remoteWindow -= written;

            if (logger.isDebugEnabled()) {
                logger.debug("Vpn/{} <- {} id={}, wrote={}, oWin={}, remWin={}, remData={}, seqOut={} {}",
                        localAddress, remoteAddress, id, written, win, remoteWindow,
                        writeBuffer.remaining(), seqOut.get(), proxy.getSession().isDeveloperMode() ?
                                TcpHeaderParser.flagsToString(TcpHeaderParser.PSH | TcpHeaderParser.ACK) : "");
            }

            return written;
        } catch (Exception e) {
            logger.error("sendPayload error ", e);
            if (proxy.getSession().getBoolean(PrefKey.THROW_RUNTIME_EXCEPTION) && e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            return -1;
        }
    }

    /**
     * Wraps the inherited writeToClient under writeLock and turns its IOException into an
     * unchecked exception.
     */
    public void writeBuffer(SslBufferStream sourceBuffer) {
        synchronized (writeLock) {
            try {
                writeToClient(sourceBuffer);
            } catch (IOException e) {
                throw new IllegalStateException("Unexpected error", e);
            }
        }
    }

    public void sendRst() {
        sendRstPacket(true);
    }

    @Override
    public InetSocketAddress getLocalAddress2() {
        return localAddress;
    }

    /**
     * Sends RST|PSH at seqOut and always ends in TIME_WAIT. With cleanSelector set, the regular
     * header builder is used under writeLock. Otherwise a fresh 20-byte header is built outside
     * that lock and any error is only logged.
     */
    public void sendRstPacket(boolean cleanSelector) {

        TcpState state = TcpState.TIME_WAIT;

        wakeSelector(cleanSelector);

        try {
            if (cleanSelector) {
                synchronized (writeLock) {
                    sendPacket(TcpHeaderParser.RST | TcpHeaderParser.PSH);
                }
            } else {
                try {
                    writePacket(TcpHeaderParser.RST | TcpHeaderParser.PSH, readBuffer, writeBuffer, logger,
                            localAddress, remoteAddress, this.seqOut.get(), clientNextSeq, id, remoteWindow, this.state,
                            new TcpPacketBuilder(remoteAddress.getAddress(), remoteAddress.getPort(),
                                    localAddress.getAddress(), localAddress.getPort(), 20), packetWriter);
                } catch (Exception e) {
                    logger.warn("Error sending RST, continuing " + e.toString());
                }
            }
        } finally {
            setState(state);
        }
    }

    /**
     * Also attaches the account found for the new address; if the lookup throws WrappedException,
     * responseCache keeps its previous value.
     */
    public void setRemoteAddress(InetAddress addr, int port) {
        remoteAddress = new InetSocketAddress(addr, port);

        // Enable auth
        if (proxy.getRouteInfo() != null) {
            try {
                responseCache = proxy.getRouteInfo().findAccountByAddress(remoteAddress);
                logger.warn("Auth: set authenticationContext for " + remoteAddress);

            } catch (WrappedException e) {
                // No authentication context for this address
            }
        }
    }

    public TcpState getState() {
        return state;
    }

    public void setState(TcpState state) {
        if (this.state != state) {
            if (logger.isTraceEnabled()) {
                logger.warn("id={}, state={}", id, state);
            }
        }
        this.state = state;
    }

    @Override
    public boolean hasTimedOut() {
        return timedOut;
    }

    /**
     * Queues the payload slice of chunk into readBuffer for the handler. readBuffer must be fully
     * drained and have a chunk list; otherwise this throws IllegalStateException. The chunk is
     * shared, not copied, and its position and limit are narrowed to the payload.
     */
    public final void queueUpstreamBuffer(final ChunkBuffer chunk, final int start, final int length) {
        direction = Direction.UPSTREAM;

        SslBufferStream target = this.readBuffer;
        chunk.buffer.position(start);
        chunk.buffer.limit(start + length);

        if (target.readPosition != 0 || target.dataEnd != 0 || target.chunks == null) {
            throw new IllegalStateException("id=" + target.poolId + ", Unexpected state, buffers=" + target.chunks +
                    " dataStart=" + target.readPosition + " dataEnd=" + target.dataEnd);
        }

        target.queuedSize += chunk.buffer.remaining();
        target.chunks.add(chunk);

        chunk.buffer.remaining();
        chunk.flushed = true;
    }

    /**
     * With locked set, selectorLock keeps clientKey from changing during the wakeup; without it,
     * wakeup errors are only logged.
     */
    public void wakeSelector(boolean locked) {
        if (locked) {
            synchronized (selectorLock) {
                if (clientKey != null) {
                    clientKey.selector().wakeup();
                }
            }
        } else {
            try {
                if (clientKey != null) {
                    clientKey.selector().wakeup();
                }
            } catch (Exception ex) {
                logger.warn("Error waking selector", ex);
            }
        }
    }

    @Override
    public final void close() {
        // Pipe and parent teardown happen under selectorLock; the FIN is sent afterwards. Only
        // ESTABLISHED sends a FIN; every other state is just marked timed out.
        synchronized (selectorLock) {
            closePipe();
            super.close();
        }
        if (state == TcpState.ESTABLISHED) {
            sendFinTo(TcpState.FIN_WAIT_1);
        } else {
            timedOut = true;
        }
    }

    @Override
    public void recycleHandlers() {
        releaseResources(true);
    }

    @Override
    public final void register(Selectable.Registration registration) throws IOException {
        synchronized (selectorLock) {
            attachSocket(registration);
        }
    }

    @Override
    public void updateInterestOps() {
        // Write interest follows writeBuffer: OP_WRITE while downstream data is pending, no
        // interest otherwise, so an idle pipe key stops firing.
        if (this.clientKey == null || !this.clientKey.isValid()) {
            return;
        }

        int readBufferRemaining = writeBuffer.remaining();

        if (readBufferRemaining > 0) {
            clientKey.interestOps(SelectionKey.OP_WRITE);
        } else {
            clientKey.interestOps(0);
        }
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Sends at most maxLen bytes starting from source's read position, and sets seqOutBufferEnd
     * first if it is unset; flushDownstream passes writeBuffer itself as source.
     */
    @Override
    public int writeBuffer(SslBufferStream source, long maxLen) {
        if (seqOutBufferEnd == 0 && source.remaining() > 0) {
            seqOutBufferEnd = seqOut.get() + source.remaining();
            if (logger.isDebugEnabled()) {
                logger.debug("seqOutBufferEnd=" + seqOutBufferEnd);
            }
        }

        long seq = seqOut.get();

        source.assertNoChunks();

        return sendPayload(seq, source.readPosition, Math.min(maxLen, source.remaining()), true, false);
    }

    /**
     * Sends pending writeBuffer data to the client and returns how many bytes were pending before
     * the send. Nothing is sent when the handler is still parsing response headers (return 0),
     * when another flush is running, or when the state cannot carry data. Resources are released
     * afterwards if the handler reports its connection closed.
     */
    public int flushDownstream() {
        int rem = 0;

        synchronized (writeLock) {
            rem = writeBuffer.remaining();

            if (rem > 0) {
                direction = Direction.DOWNSTREAM;

                if (requestHandler != null) {
                    PassThroughHandler passThroughHandler = (PassThroughHandler) requestHandler;
                    passThroughHandler.logger.trace("{} isBufferDownstreamReady: responseParser={}, bufferDownstreamReady={}", passThroughHandler.connectionId, passThroughHandler.responseParser, passThroughHandler.headersParsed);
                    // Downstream bytes are held back until the handler has parsed the response
                    // headers, because the handler may still rewrite the buffer.
                    if (passThroughHandler.responseParser != null && !passThroughHandler.headersParsed) {
                        logger.warn("id={}, Waiting for RequestHandler to process bufferDownstream", id);
                        return 0;
                    }
                }

                if (writingBuffer) {
                    logger.warn("id={} Another thread writing", id);
                } else if (isNotEstablished(state)) {
                    logger.warn("Buffer out but not established/closewait " + state);
                } else {
                    try {
                        writingBuffer = true;

                        writeBuffer(writeBuffer);

                        if (requestHandler != null) {
                            try {
                                requestHandler.close();
                            } catch (ClosedChannelException e) {
                                logger.error("Error updating ops", e);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Error sending payload", e);
                    } finally {
                        writingBuffer = false;
                    }
                }
            }
        }

        if (requestHandler != null && requestHandler.connectionClosed) {
            releaseResources(true);
        }

        return rem;
    }

    /**
     * Each end is closed in its own try, so a failure on the sink still lets the source close.
     */
    public final void closePipe() {
        if (wakePipe != null) {
            logger.trace("Closing pipe={}", wakePipe);
            Pipe.SinkChannel sink = wakePipe.sink();
            try {
                sink.close();
            } catch (IOException ex) {
                logger.info("Error closing pipe: {}", ex.getMessage());
            }

            Pipe.SourceChannel source = wakePipe.source();
            try {
                source.close();
            } catch (IOException ex) {
                logger.info("Error closing pipe: {}", ex.getMessage());
            }

            wakePipe = null;
        }
    }

    /**
     * Settles which of two racing handlers stays. A signal from the primary drops the secondary; a
     * signal from the secondary cancels the primary and promotes the secondary. In both cases the
     * surviving handler's connection policy is stopped and its statsReported flag is set. A
     * handler that is neither one is ignored.
     */
    public void switchHandler(Exchange requestHandler) {
        if (requestHandler == this.requestHandler) {
            if (this.secondaryHandler != null) {
                // Close the secondary connection
                logger.warn("DT: id={} first request connected, closing requestHandler2 (failed on {} to {})", id,
                        secondaryHandler.getConnectionType(), secondaryHandler.getProtocol());

                // Detaching before cancel leaves no attachment, so a late selection of this key
                // cannot reach the dropped handler.
                SelectionKey ourKey = ((PassThroughHandler) secondaryHandler).ourKey;
                if (ourKey != null) {
                    ourKey.attach(null);
                    ourKey.cancel();
                }

                secondaryHandler.getSelectionKey();
                secondaryHandler = null;

                PassThroughHandler primary = (PassThroughHandler) this.requestHandler;
                primary.connectionPolicy.onStop(primary);
                primary.statsReported = true;
            }
        } else if (requestHandler == secondaryHandler) {
            logger.warn("DT: id={} second request connected, setting requestHandler to requestHandler2 (failed on {} to {})",
                    id, this.requestHandler.getConnectionType(), this.requestHandler.getProtocol());

            // Close first request, promote second request to primary handler
            SelectionKey firstKey = ((PassThroughHandler) this.requestHandler).ourKey;
            if (firstKey != null) {
                firstKey.attach(null);
                firstKey.cancel();
            }

            this.requestHandler.getSelectionKey();
            this.requestHandler = secondaryHandler;
            secondaryHandler = null;
            PassThroughHandler promoted = (PassThroughHandler) this.requestHandler;
            promoted.connectionPolicy.onStop(promoted);
            promoted.statsReported = true;
        }
    }

    @Override
    public void countTunnelBytes(int len) {

    }

    @Override
    public void onProgress(long len) {
        this.logger.trace("onResponseSourceFilled: bytes={}", len);
        // Pushes the end-of-buffer mark forward by the bytes the handler has just added
        // downstream.
        this.seqOutBufferEnd += len;
    }

    public String describeState() {
        return "state=" + state + ", seq=" + seqOut.get() + ", ack=" + clientNextSeq + ", dst=" + remoteAddress;
    }

    public long elapsedMillis() {
        return (System.nanoTime() / 1000000) - lastActivityTime;
    }

    public int getFreeReceiveSpace() {
        SslBufferStream readBuffer = this.readBuffer;
        // A missing readBuffer advertises a zero window.
        return readBuffer != null ? readBuffer.freeSpace() : 0;
    }

    public String describePacket(TcpHeaderParser packet) {
        return packet.describe(clientInitialSeq);
    }

    /**
     * Opens an opaque tunnel as soon as the handshake completes, using the connection key as host
     * when there is one and the raw IP otherwise. It then ACKs the client's handshake ACK.
     */
    public final void openNonHttpSession(TcpHeaderParser packet) {
        handlerCreated = true;
        String sniNameServer = getConnectionKey();

        requestHandler = ((CacheRequestRouter) handlerPool).handleRequest(sniNameServer, null, type);
        requestHandler.setHost(sniNameServer != null ? sniNameServer : remoteAddress.getAddress().getHostAddress());

        logger.debug("id={}, Client opening non-http session. dst={}", id, remoteAddress);

        if (type == -2) {
            proxy.getTracker().clearState();
        }

        requestHandler.open(id, this, writeBuffer, readBuffer, null,
                remoteAddress, null, responseCache,
                true/*nonHttp*/, false, false, false,
                connectionInfo, false);
        handlerReady = true;

        sendAck(packet);
    }

    public final void handleSynPacket(TcpHeaderParser tcp, IpHeaderParser ip) {
        // The SYN takes one sequence number. Example: ISN 1000 gives lastClientSeq 1000 and
        // clientNextSeq 1001.
        clientInitialSeq = tcp.seq;
        clientNextSeq = lastClientSeq = clientInitialSeq;
        clientNextSeq++;

        mss = tcp.mss;
        // Without an MSS option, 536, the standard TCP default, is used.
        if (mss <= 0) {
            logger.debug("Mss < 0, using default, mss:" + mss);
            mss = 536;
        }

        hasTimestamps = tcp.tsVal > 0;

        InetAddress srcAddr = ip.source;
        int srcPort = tcp.sourcePort;

        synchronized (writeLock) {
            // The SYN-ACK goes from the address the client contacted to the client's source
            // address, echoing its timestamp when one was present.
            TcpSynPacket synBuilder = hasTimestamps ? new TcpSynPacket(remoteAddress.getAddress(), serverPort, srcAddr, srcPort, tcp.tsVal) :
                    new TcpSynPacket(remoteAddress.getAddress(), serverPort, srcAddr, srcPort);

            synBuilder.setWindow(getFreeReceiveSpace());
            synBuilder.finalizeChecksum(0, seqOut.get(), clientNextSeq,
                    TcpHeaderParser.SYN | TcpHeaderParser.ACK);

            if (logger.isTraceEnabled()) {
                logger.trace("Packet: " + localAddress + " < " + remoteAddress + " seq=" + seqOut.get() + ", ack=" + clientNextSeq
                        + ", flags[" + (TcpHeaderParser.SYN | TcpHeaderParser.ACK) + "]=" + TcpHeaderParser.flagsToString(TcpHeaderParser.SYN | TcpHeaderParser.ACK));
            }

            try {
                packetWriter.write(synBuilder, null);
                // seqOut, 0 after resetConnection, moves to 1 only when the SYN-ACK was actually
                // written.
                seqOut.getAndIncrement(); // SYN takes one sequence number
            } catch (IOException e) {
                logger.error("Error writing packet", e);
            }
        }
    }

    /**
     * Prepares this object for a new client connection: all sequence and window counters go back
     * to zero, so our initial sequence number is 0. Fresh header builders are created, and the
     * state returns to LISTEN.
     */
    public void resetConnection(InetAddress destAddress, int destinationPort, InetAddress sourceAddress, int sourcePort) {
        reset();
        ipVersion = destAddress instanceof Inet6Address ? 6 : 4;

        clientNextSeq = 0;

        seqOut.set(0);
        lastClientSeq = 0;
        lastAck = 0;
        reackCount = 0;
        clientWindow = 0;
        remoteWindow = 0;

        setState(TcpState.LISTEN);
        // Builders take the source argument as their source, so outgoing packets appear to come
        // from remoteAddress and go to localAddress.
        plainHeader = new TcpPacketBuilder(sourceAddress, sourcePort, destAddress, destinationPort, 20);
        timestampHeader = new TcpTimestampPacket(sourceAddress, sourcePort, destAddress, destinationPort);
        localAddress = new InetSocketAddress(destAddress, destinationPort);
        setRemoteAddress(sourceAddress, sourcePort);
        addressChecked = false;
        this.serverPort = sourcePort;
        handlerCreated = false;
        httpSessionLogged = false;
        seqOutBufferEnd = 0;
    }

    @Override
    public int getLocalPort() {
        return 6;
    }

    /**
     * Direction of the last data movement, recorded in the direction field.
     */
    public enum Direction {
        UPSTREAM,
        DOWNSTREAM
    }
}
