/*
 * Routes IP packets read from the tunnel. TCP segments go to per-port TcpConnection handlers. UDP
 * datagrams go to DNS forwarding or to per-destination Transport readers. ICMP and unknown
 * protocols are only logged. onPacketReceived parses each packet and passes TCP through
 * handleTcpPacket, which runs deferOrDispatch and then handlePacket under handlersLock; new SYNs
 * may be queued while too many handlers are open and replayed later. Connectivity callbacks reset
 * handlers bound to a network type, either at once on failure or, after a primary change, in
 * retried rounds run by run(). start2 must run before traffic, and stop tears down handlers,
 * readers and the DNS manager.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;

import app.cache.error.WrappedException;
import app.cache.forwarding.ChunkBuffer;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.ExchangeMarker;
import app.cache.forwarding.Marker;
import app.cache.forwarding.PassThroughHandler;
import app.cache.forwarding.ProxySession;
import app.cache.forwarding.Exchange;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.CacheService2;
import app.logging.LoggerProvider;
import app.prefs.Diagnostics;
import app.prefs.Marked;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.TaskScheduler;
import net.ixvevel.codec.TlsPacketUtils;
import app.prefs.Transform;
import net.ixvevel.codec.IcmpErrorPacket;
import net.ixvevel.codec.IpHeaderParser;
import net.ixvevel.codec.TcpHeaderParser;
import net.rallaro.channel.ChannelContext;
import net.rallaro.channel.TcpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Subclasses supply createHandler and getMaxHandlers. The instance is itself the Runnable that
 * onConnected schedules and the ConnectionCallback that the constructor registers.
 */
public abstract class PacketManager implements ConnectionController.ConnectionCallback, Runnable {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(PacketManager.class.getSimpleName());
    /**
     * Caps live UDP readers at 50 under J2ObjC and 200 otherwise; once the cap is reached, sendUdp
     * evicts the least recently used reader before creating another.
     */
    static final int MAX_UDP_READERS = PlatformFlags.isJ2objc() ? 50 : 200; //max udp reader instances to create
    /**
     * Handlers are keyed by the client's source port, with one map per IP version. Packet-driven
     * changes happen under handlersLock, and closeHandler removes by the same port key.
     */
    public final Map<Integer, TcpConnection> ipv4Handlers = new HashMap<>();
    public final Map<Integer, TcpConnection> ipv6Handlers = new HashMap<>();
    /**
     * Entries are closed in deferOrDispatch once they are in TIME_WAIT and idle for more than 5000
     * ms; stop clears the list.
     */
    private final List<TcpConnection> timeWaitHandlers = new ArrayList<>(); //handlers waiting out TIME_WAIT before being closed
    /**
     * Guards both handler maps. deferOrDispatch only runs under it, through handleTcpPacket, so
     * the deferral queue and the memory adjustment fields are only touched while it is held.
     */
    private final Object handlersLock = new Object();
    /**
     * Access-ordered because of the true flag, so iteration runs from least to most recently used.
     * sendUdp's get refreshes an entry, eviction takes the first entry, and the periodic sweep can
     * stop at the first recently active reader. Keyed by destination only.
     */
    private final LinkedHashMap<InetSocketAddress, Transport> udpReaders = new LinkedHashMap<InetSocketAddress, Transport>(MAX_UDP_READERS / 2, 0.75f, true);
    protected final GlobalConfig config;
    protected final ProxySession vpnContext;
    protected final DnsHost readerFactory;
    protected final ExchangeMarker relay;
    public final CacheService2 metricsSink;

    /**
     * Read once in the constructor; it supplies the concurrent handler limit, the deferral delay
     * and the switch that enables deferral.
     */
    private final GlobalConfig.VpnConfig.DeferredPacketConfig deferredPacketConfig;
    protected ConnectionController connectivityMonitor;
    public DnsManager dnsReader;

    final ChannelContext selector;
    private final Marker dispatcher;
    final ProxyControlBase notifier;

    /**
     * Set under the openHandlers lock when the first handler opens; stop cancels it under the same
     * lock.
     */
    Marked.Tag2 cleanupTask; //periodic task started with the first handler
    /**
     * Readers whose last activity is older than this are freed by the sweep in onPacketReceived;
     * the value then moves to the current time, at most once per 60 s.
     */
    private long lastCleanupMs;//last time idle UDP readers were cleaned up
    /**
     * Guarded by its own monitor. Every handler created in handlePacket is added here, and
     * closeHandler removes it.
     */
    final ArrayList<TcpConnection> openHandlers = new ArrayList<>();

    private Marked.Tag2 primaryChangeTask; //task which waits and resets hanlders on primary change
    private ConnectionType resetConnectionType; //the connection type we are going to reset
    private final Object primaryChangeLock = new Object();
    /**
     * Wall-clock time of the last scheduled primary change. run() resets only handlers connected
     * before it and stops retrying 90 s after it.
     */
    private long primaryChangeTime;

    /* State for deferring new connections */
    private int handlerLimitAdjust = 0;
    /**
     * Both adjustments are recomputed at most once a second in deferOrDispatch. handlerLimitAdjust
     * is added to the configured handler limit, and deferralDelayAdjust to the deferral delay when
     * a deadline is set.
     */
    private long deferralDelayAdjust = 0L;
    /**
     * FIFO of postponed SYN packets. deferredByPort indexes the same objects by source port, so a
     * resent packet replaces its queued entry instead of being queued twice.
     */
    private final LinkedList<DeferredPacket> deferredPackets = new LinkedList<>(); //packets that had no handler created or open handlers remained above threshold
    private final Map<Integer, DeferredPacket> deferredByPort = new HashMap<>(); //deferred packets by source port
    private long lastMemoryCheckMs; //the last time we checked memory
    /**
     * Starts at Long.MAX_VALUE and is reset to that value on each check, so the low-memory tiers
     * compare against it.
     */
    private long memoryAvailable; //previously available memory (bytes)


    /**
     * Created with id 0 by start2 and never put in a handler map. Its connection fields are
     * overwritten for each orphaned FIN or stray segment before it replies.
     */
    protected TcpConnection rootHandler; //handler used to answer packets that have no connection

    /**
     * Stamped on every TCP packet in handleTcpPacket before any deferral, so packets that get
     * queued still count.
     */
    public final AtomicLong lastTcpActivity = new AtomicLong(); //time of the last TCP packet received


    /**
     * Registers this object with the connectivity monitor, so onConnected, onAddresses and
     * onConnectionFailed can fire from that point on. The metrics sink is the session's request
     * context.
     */
    PacketManager(ProxySession vpnContext, DnsHost readerFactory, ExchangeMarker relay, ChannelContext selector,
                  Marker dispatcher, GlobalConfig config, ConnectionController connectivityMonitor,
                  DnsManager dnsReader, ProxyControlBase notifier) {
        this.vpnContext = vpnContext;
        this.readerFactory = readerFactory;
        this.relay = relay;
        this.selector = selector;
        this.dispatcher = dispatcher;
        this.metricsSink = vpnContext.getRequestContext();
        this.config = config;

        deferredPacketConfig = config.getVpn().getDeferredPacketConfig();
        this.connectivityMonitor = connectivityMonitor;
        connectivityMonitor.addListener(this);

        this.dnsReader = dnsReader;
        this.notifier = notifier;

        // Long.MAX_VALUE means no memory pressure until a check says otherwise; the DNS manager's
        // managedIpsExpiry gets the same value here and on each memory check.
        memoryAvailable = Long.MAX_VALUE;

        dnsReader.managedIpsExpiry = Long.MAX_VALUE;
    }

    /**
     * Only tells the reader factory which network type connected; the DNS server list is not used.
     */
    @Override public void onAddresses(ConnectionType connectionType, List<InetAddress> dnsServers) {
        readerFactory.onConnected(connectionType);
    }

    /**
     * Runs for every TCP packet under handlersLock, in four steps. It expires TIME_WAIT handlers,
     * replays deferred SYNs whose deadline passed, and replays more if the handler count is below
     * the limit. Then it either queues this packet or passes it to handlePacket. Replays run
     * before the current packet, so an earlier SYN from another port gets its handler first.
     */
    private void deferOrDispatch(IpHeaderParser ipPacket, TcpHeaderParser tcpPacket, Map<Integer, TcpConnection> handlers) {
        boolean deferred = false;
        int sourcePort = tcpPacket.sourcePort;

        readerFactory.handleIncompatibleForegroundApps(vpnContext);

        synchronized (timeWaitHandlers) {
            for (Iterator<TcpConnection> it = timeWaitHandlers.iterator(); it.hasNext(); ) {
                TcpConnection h = it.next();
                // A handler is closed after more than 5000 ms without activity in TIME_WAIT; a
                // listed handler in any other state stays in the list.
                boolean closed = h.state == TcpHeaderParser.TcpState.TIME_WAIT && System.currentTimeMillis() - h.lastActivityMillis > 5000;
                if (closed) {
                    it.remove();
                    if (LOG.isInfoEnabled())
                        LOG.info("Closing VPN port (TIME_WAIT expired). id=" + h.id + ", sourceAddr=" + h.localAddress);
                    // The handler's own IP version picks the map, because the current packet may
                    // be of the other version.
                    switch (h.ipVersion) {
                        case 4:
                            closeHandler(h, ipv4Handlers);
                            break;
                        case 6:
                            closeHandler(h, ipv6Handlers);
                            break;
                        default:
                            LOG.warn("Unknown ip version" + h);
                    }
                }
            }
        }

        // Drains from the head and stops at the first entry whose deadline has not passed, so a
        // later entry with an earlier deadline waits behind it. Deadlines need not rise in queue
        // order because deferralDelayAdjust changes between deferrals.
        while (true) {
            DeferredPacket p = deferredPackets.peek();
            if (p != null) {
                if (System.currentTimeMillis() > p.deadlineMs) {
                    int deferredPort = p.tcpPacket.sourcePort;
                    LOG.warn("Deferred packet: Resuming from port={} memoryAvail={} waiting={}", deferredPort, memoryAvailable / 1024, deferredPackets.size());
                    deferredPackets.remove(p);
                    deferredByPort.remove(deferredPort);
                    // The replayed packet goes to the map for its own IP version.
                    Map<Integer, TcpConnection> handlers2 = p.ipPacket.version == 4 ? ipv4Handlers : ipv6Handlers;
                    handlePacket(p.ipPacket, p.tcpPacket, handlers2);
                } else {
                    LOG.debug("Deferred packet: None ready, waiting={}", deferredPackets.size());
                    break; //break out if next available packet not ready
                }
            } else {
                break; //break out if no available packets available
            }
        }

        // Spare capacity is the adjusted limit minus the IPv4 handler count, whatever this
        // packet's version. Example: a limit of 100, handlerLimitAdjust of -50 and 40 IPv4
        // handlers gives 10, so up to ten queued SYNs are replayed now; zero or less replays none.
        int numToEmit = (deferredPacketConfig.getConcurrentHandlerLimit() + handlerLimitAdjust) - ipv4Handlers.size();
        if (!deferredPackets.isEmpty() && numToEmit > 0) {
            LOG.warn("Deferred packet: Resuming {} packets: memoryAvail={} waiting={}", Math.min(numToEmit, deferredPackets.size()), memoryAvailable / 1024, deferredPackets.size());
            // Loops numToEmit times even after the queue empties; poll then returns null and that
            // turn is skipped.
            while (numToEmit > 0) {
                numToEmit--;
                DeferredPacket deferredPacket = deferredPackets.poll();
                if (deferredPacket != null) {
                    int deferredPort = deferredPacket.tcpPacket.sourcePort;
                    deferredByPort.remove(deferredPort);
                    LOG.warn("Deferred packet: Resuming from port={} waiting={}", deferredPort, deferredPackets.size());
                    Map<Integer, TcpConnection> handlers2 = deferredPacket.ipPacket.version == 4 ? ipv4Handlers : ipv6Handlers;
                    handlePacket(deferredPacket.ipPacket, deferredPacket.tcpPacket, handlers2);
                }
            }
        }

        if (deferredPacketConfig.isDeferPackets()) {
            long now = System.currentTimeMillis();
            // Memory is checked at most once per second; between checks the last adjustments stay
            // in force.
            boolean freeMemory = (System.currentTimeMillis() - lastMemoryCheckMs) > 1000;
            if (freeMemory) {
                lastMemoryCheckMs = now;
                memoryAvailable = Long.MAX_VALUE; //memory is not measured, assume plenty is available
            }

            if (freeMemory) {
                dnsReader.managedIpsExpiry = Long.MAX_VALUE;
                // Tiers from tightest to loosest, for a limit of 200 and a delay of 1000 ms. Below
                // rangeEnd the limit drops by 150 and the delay becomes 1500 ms. Below rangeStart
                // the limit drops by 100 with the plain delay. Within 500 KB above rangeStart it
                // drops by 50 with 500 ms. Otherwise the limit rises by 1000 and the delay cancels
                // out, so deadlines are the current time.
                if (memoryAvailable < config.getPacketTunnel().getLowMemoryAvailableRangeEnd()) {
                    handlerLimitAdjust = -(deferredPacketConfig.getConcurrentHandlerLimit() * 3 / 4);
                    deferralDelayAdjust = deferredPacketConfig.getDeferralDelayMS() / 2;
                } else if (memoryAvailable < config.getPacketTunnel().getLowMemoryAvailableRangeStart()) {
                    handlerLimitAdjust = -(deferredPacketConfig.getConcurrentHandlerLimit() / 2);
                    deferralDelayAdjust = 0;
                } else if (memoryAvailable < (config.getPacketTunnel().getLowMemoryAvailableRangeStart() + (500 * 1024.0))) { //500k bigger than low memory start
                    handlerLimitAdjust = -(deferredPacketConfig.getConcurrentHandlerLimit() / 4);
                    deferralDelayAdjust = -(deferredPacketConfig.getDeferralDelayMS() / 2);
                } else { //more than 500k above low memory start
                    handlerLimitAdjust = 1000;
                    deferralDelayAdjust = -(deferredPacketConfig.getDeferralDelayMS());
                }
                LOG.info("Available {}KB adjustment={}/{} handlers={}/{}",
                        memoryAvailable / 1024,
                        handlerLimitAdjust,
                        deferralDelayAdjust,
                        ipv4Handlers.size(),
                        ipv6Handlers.size());
            }

            // A SYN is deferred only if its port has no handler, the map holds more than the
            // adjusted limit, the destination is not bandwidth-managed and the port is not already
            // queued. Example: a limit of 100 with an adjustment of -25 defers a SYN arriving
            // while 76 handlers are open and dispatches one arriving with 75.
            if (tcpPacket.hasFlag(TcpHeaderParser.SYN) && handlers.get(sourcePort) == null && handlers.size() > (deferredPacketConfig.getConcurrentHandlerLimit() + handlerLimitAdjust)) {
                boolean isExceed = dnsReader.isBandwidthManaged(ipPacket.destination);
                if (!isExceed && !deferredByPort.containsKey(sourcePort)) {
                    DeferredPacket deferredPacket = new DeferredPacket(ipPacket, tcpPacket, System.currentTimeMillis() + deferredPacketConfig.getDeferralDelayMS() + deferralDelayAdjust);
                    deferredPackets.offer(deferredPacket);
                    deferredByPort.put(sourcePort, deferredPacket);
                    deferred = true;
                }
            }
            // A second packet for an already queued port takes that entry's place, position and
            // deadline, and is itself held back, so only the newest copy is replayed. A retransmit
            // with the same seq is logged at debug; a different seq is logged as an error but
            // still replaces the entry.
            if (!deferred && deferredByPort.containsKey(sourcePort)) { //received packet again for this port, so we assume previous 'defer' was dropped by caller
                LOG.warn("Deferred packet: resent on port={} but already deferred", sourcePort);
                //replace the deferred packet, keeping its deadline
                DeferredPacket oldPacket = deferredByPort.get(sourcePort);
                // Relies on deferredByPort and deferredPackets holding the same objects; otherwise
                // indexOf would return -1 and set would throw.
                if (oldPacket != null) {
                    DeferredPacket newPacket = new DeferredPacket(ipPacket, tcpPacket, oldPacket.deadlineMs);
                    deferredPackets.set(deferredPackets.indexOf(oldPacket), newPacket);
                    deferredByPort.put(sourcePort, newPacket);
                    long seqNumOld = oldPacket.tcpPacket.seq;
                    long seqNumNew = tcpPacket.seq;
                    if (seqNumOld == seqNumNew) {
                        LOG.debug("Deferred packet: Replaced deferred, port={} oldSeq={} newSeq={}", sourcePort, seqNumOld, seqNumNew);
                    } else {
                        LOG.error("Deferred packet: Replaced deferred, port={} seq changed (old={} new={})", sourcePort, seqNumOld, seqNumNew);
                    }
                    deferred = true;
                } else {
                    LOG.error("Deferred packet: Didn't find packet for port {}", sourcePort);
                }
            }
        }
        // A deferred packet goes no further than this warning. With debug logging on, the message
        // also lists each handler with a null direction as id:elapsed.
        if (deferred) {
            int openHandlerCount = 0;
            String handlerIds = "";
            if (LOG.isDebugEnabled()) {
                StringBuilder openPorts = new StringBuilder();
                openPorts.append('[');
                for (TcpConnection openHandler : handlers.values()) {
                    if (openHandler.direction == null) { //means its open
                        openHandlerCount++;
                        openPorts.append(openHandler.id).append(':');
                        openPorts.append(openHandler.elapsedMillis());
                        openPorts.append(',');
                    }
                }
                // Trims the trailing comma, so "[7:120,9:40," ends as "[7:120,9:40], total: 2".
                if (openPorts.toString().endsWith(",")) {
                    openPorts.deleteCharAt(openPorts.toString().length() - 1);
                }
                openPorts.append("], total: ");
                openPorts.append(openHandlerCount);
                handlerIds = openPorts.toString();
            }
            LOG.warn("Deferred packet: port={}, seq={}, open handlers={} memoryAvail={} {}", tcpPacket.sourcePort, tcpPacket.seq, handlers.size(), memoryAvailable / 1024, handlerIds);

        } else {
            handlePacket(ipPacket, tcpPacket, handlers);
        }
    }

    /**
     * Finds or creates the handler for the source port and feeds it the packet. Depending on the
     * state the handler ends in, it then closes it, parks it for TIME_WAIT or hands it to the
     * selector. Only called from deferOrDispatch, so handlersLock is always held.
     */
    private void handlePacket(IpHeaderParser ipPacket, TcpHeaderParser tcpPacket, Map<Integer, TcpConnection> connections) {
        int sourcePort = tcpPacket.sourcePort;
        TcpConnection h = connections.get(sourcePort);

        // A SYN on a port that already has a handler closes the old handler, so a fresh one is
        // created below.
        if (tcpPacket.hasFlag(TcpHeaderParser.SYN)) {
            if (h != null) {
                //SYN when there is already an active connection
                LOG.warn("SYN on existing connection, state={}, port={} seq={}", h.state, sourcePort, tcpPacket.seq);
                closeHandler(h, connections);
                h = null;
            }
        }

        if (h == null) {
            // With no active network no handler is created, and the client gets an ICMP
            // unreachable instead.
            if (vpnContext.getConnectionType() == null) {
                if (LOG.isTraceEnabled()) LOG.trace("Sending Unreachable for no connection");
                try {
                    sendUnreachable(ipPacket);
                } catch (IOException e) {
                    LOG.error("PacketManager.add", e);
                }
                return;
            } else if (tcpPacket.flags == TcpHeaderParser.ACK) {
                //plain ACK with no connection is ignored
                return;
            } else if (!tcpPacket.hasFlag(TcpHeaderParser.SYN)) {
                // Non-SYN packets with no handler: a pure ACK (flags exactly ACK, checked just
                // above) is dropped and an RST is ignored. A FIN is acknowledged through the root
                // handler, and anything else gets an RST from it.
                if (tcpPacket.hasFlag(TcpHeaderParser.RST)) {
                    LOG.debug("Orphaned RST packet, ignoring, id={}, {}", sourcePort, tcpPacket.describe(0));
                    return;
                } else if (tcpPacket.hasFlag(TcpHeaderParser.FIN)) {
                    LOG.debug("Orphaned FIN packet, acking, id={}, {}", sourcePort, tcpPacket.describe(0));
                    // The root handler is aimed at this four-tuple and takes the client's ack as
                    // its next outgoing sequence. Example: a FIN with seq 1000, ack 5000 and no
                    // payload gives seqOut 5000 and clientNextSeq 1001, since a FIN consumes one
                    // sequence number.
                    rootHandler.resetConnection(ipPacket.source, sourcePort, ipPacket.destination, tcpPacket.destPort);
                    rootHandler.seqOut.set(tcpPacket.ack);
                    rootHandler.clientNextSeq = tcpPacket.seq + 1 + tcpPacket.payloadLength;
                    rootHandler.sendAck(tcpPacket);
                    return;
                } else {
                    LOG.warn("Orphaned packet, resetting, id={}, {}", sourcePort, tcpPacket.describe(0));
                    rootHandler.resetConnection(ipPacket.source, sourcePort, ipPacket.destination, tcpPacket.destPort);
                    rootHandler.seqOut.set(tcpPacket.ack);
                    rootHandler.sendRstPacket(true);
                    return;
                }
            } else if (tcpPacket.hasFlag(TcpHeaderParser.FIN)) {
                //invalid new connection
                if (LOG.isInfoEnabled())
                    LOG.info("Dropping SYN with FIN: {}", tcpPacket.getFlagsString());
                return;
            } else {
                // The source port is the handler's id as well as its map key.
                h = createHandler(tcpPacket.sourcePort, vpnContext, readerFactory, relay, dispatcher, metricsSink);
                int remotePort = tcpPacket.destPort;
                if (LOG.isInfoEnabled()) {
                    String sourceAddr = ipPacket.source.getHostAddress();
                    String destIp = ipPacket.destination.getHostAddress();
                    LOG.info(new StringBuilder("Opening VPN port. id=")
                            .append(h.id)
                            .append(", local=").append(sourceAddr).append(":").append(sourcePort)
                            .append(", remote=").append(destIp).append(":").append(remotePort)
                            .append(", flags=").append(tcpPacket.getFlagsString())
                            .append(" mss=").append(tcpPacket.mss).append(", scale=").append(tcpPacket.windowScale)
                            .append(", sackAllowed=").append(tcpPacket.hasSack).append(", tsSet=").append(tcpPacket.hasTimestamps).toString());
                }
                h.resetConnection(ipPacket.source, sourcePort, ipPacket.destination, remotePort);
                // The key is the local port set by resetConnection, which equals sourcePort, so
                // later lookups by tcpPacket.sourcePort find this handler.
                connections.put(h.localAddress.getPort(), h);
                vpnContext.getTracker().setListener(h);
                // The first handler also starts the RetransmitTask. stop reads cleanupTask under
                // the same lock.
                synchronized (openHandlers) {
                    openHandlers.add(h);
                    if (cleanupTask == null) {
                        //first handler, start cleanup task
                        cleanupTask = TaskScheduler.INSTANCE.scheduleTask(new RetransmitTask(this), 1000, 0);
                    }
                }
            }
        }

        // Checked again because an existing handler can still receive packets after the network is
        // lost. Such a handler is answered with an RST and added to the time-wait list.
        if (vpnContext.getConnectionType() == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(new StringBuilder("Client: ").append(h.describeState()).append(" Packet: ").append(tcpPacket.describe(h.clientInitialSeq)).toString());
            } else {
                LOG.info("No connection type: id={} typeInfo={}", h.id, vpnContext.getCurrentConnectionInfo());
            }
            h.sendRstPacket(true);
            addTimeWait(h); //it will be cleaned up in the next loop pass
        } else {
            // Processing holds the handler's selectorLock, so it never overlaps other code that
            // takes that lock.
            synchronized (h.selectorLock) {
                h.processPacket(tcpPacket, ipPacket);
            }
        }

        TcpHeaderParser.TcpState state = h.state;
        // A handler is closed only when it is CLOSED and its client channel is gone; a CLOSED
        // handler that still has a channel is left in the map here.
        boolean closed = state == TcpHeaderParser.TcpState.CLOSED && h.clientChannel == null;
        if (closed) {
            if (LOG.isInfoEnabled())
                LOG.info(new StringBuilder("Closing VPN port (CLOSED). id=").append(h.id).append(", src=").append(h.localAddress).append(", dst=").append(h.remoteAddress).toString());
            closeHandler(h, connections);
        } else if (state == TcpHeaderParser.TcpState.TIME_WAIT) {
            LOG.info("Handler is closing: id={}", h.id);
            addTimeWait(h);
        } else {
            // handlerReady is cleared before dispatch, so each time it is set the handler is
            // dispatched to the selector once. The selector field must be a TcpServer here, or the
            // cast throws ClassCastException.
            boolean selectorNeeded = false;
            if (h.handlerReady) {
                h.handlerReady = false;
                selectorNeeded = true;
                h.logger.debug("Selector needed");
            }
            if (selectorNeeded) {
                //add to selector
                TcpServer s = (TcpServer) selector;
                s.dispatch(h);
            }
        }
    }

    /**
     * handlePacket can add the same handler twice, once after a lost network and once on reaching
     * TIME_WAIT; contains keeps a single entry.
     */
    void addTimeWait(TcpConnection h) {
        synchronized (timeWaitHandlers) {
            if (!timeWaitHandlers.contains(h)) {
                if (LOG.isInfoEnabled())
                    LOG.info("Time waiting VPN port. id=" + h.id + ", src=" + h.localAddress + ", dst=" + h.remoteAddress);
                timeWaitHandlers.add(h);
            }
        }
    }

    /**
     * Returns the smallest elapsedMillis over all IPv4 and IPv6 handlers, that is, the idle time
     * of the most recently active connection. Throws WrappedException when both maps are empty.
     * Example: handlers idle 300 ms and 50 ms give 50. elapsedMillis is read again for the winner,
     * so the result can be slightly later than the value compared.
     */
    public long getNetworkIdleMs() throws WrappedException {
        //return connection idle time

        Long lowestIdleTime = null;
        String mostRecent = null;
        synchronized (handlersLock) {
            for (TcpConnection handler : ipv4Handlers.values()) {
                if (LOG.isTraceEnabled())
                    LOG.trace("Handler{} source={} idle={}", handler.id, handler.remoteHost, handler.elapsedMillis());
                if (isIdleLessThan(lowestIdleTime, handler)) {
                    lowestIdleTime = handler.elapsedMillis();
                    mostRecent = handler.remoteHost;
                }
            }
            for (TcpConnection handler : ipv6Handlers.values()) {
                if (LOG.isTraceEnabled())
                    LOG.trace("Handler{} source={} idle={}", handler.id, handler.remoteHost, handler.elapsedMillis());
                if (isIdleLessThan(lowestIdleTime, handler)) {
                    lowestIdleTime = handler.elapsedMillis();
                    mostRecent = handler.remoteHost;
                }
            }
        }
        LOG.info("Network idle MS: {} most recent app: {}", lowestIdleTime, mostRecent);
        if (lowestIdleTime == null) {
            throw new WrappedException("No pending connections");
        } else {
            return lowestIdleTime;
        }
    }

    /**
     * A null lowest means no candidate yet, so the first handler checked always wins.
     */
    private boolean isIdleLessThan(Long lowestIdleTime, TcpConnection handler) {
        return lowestIdleTime == null || handler.elapsedMillis() < lowestIdleTime;
    }

    /**
     * Acts only when the BOND_SWITCH_RESETHANDLERS preference is set. Any pending run is cancelled
     * first, so a quick series of changes normally leaves only the latest scheduled. A switch to
     * WIFI only cancels. Otherwise WIFI handlers are marked for reset, the change time is recorded
     * and run() is scheduled 2000 ms later.
     */
    @Override
    public void onConnected(final ConnectionType connectionType) {
        if (!vpnContext.getSession().getBoolean(PrefKey.BOND_SWITCH_RESETHANDLERS)) {
            return;
        }

        synchronized (primaryChangeLock) {
            TaskScheduler.ScheduledTaskHandle primaryChangeTask = (TaskScheduler.ScheduledTaskHandle) this.primaryChangeTask;
            if (primaryChangeTask != null) {
                if (!primaryChangeTask.cancel()) {
                    LOG.warn("Error cancelling previous primary change started at {}", primaryChangeTime);
                }
            }
            if (connectionType == ConnectionType.WIFI) { //changing back to WIFI does not reset handlers
                LOG.warn("Primary change back to WIFI, skip resetting CELLULAR handlers");
                this.primaryChangeTask = null;
            } else {
                resetConnectionType = ConnectionType.WIFI; //handlers of the previous connection type, assumed to be WIFI, are reset
                primaryChangeTime = System.currentTimeMillis();
                LOG.warn("Resetting handlers on primary change to {}: toReset={} numhandlers={}/{}",
                        connectionType, resetConnectionType, ipv4Handlers.size(), ipv6Handlers.size());

                this.primaryChangeTask = TaskScheduler.INSTANCE.scheduleTask(this, 2000, 0);
            }
        }
    }

    /**
     * Hook for subclasses; by default the reader factory builds the reader.
     */
    protected Transport createUdpReader(InetSocketAddress source, InetSocketAddress dest) {
        return readerFactory.createUDPReader(source, dest);
    }

    /**
     * Called with the client's source port as id for new connections, and with 0 for the root
     * handler in start2.
     */
    protected abstract TcpConnection createHandler(int id, ProxySession vpnContext, DnsHost readerFactory,
                                                   ExchangeMarker relay, Marker dispatcher, CacheService2 requestContext);

    /**
     * Entry point for each packet read from the tunnel. Errors are caught so one bad packet does
     * not stop later ones. A RuntimeException is rethrown only when debugging or when
     * THROW_RUNTIME_EXCEPTION is set, and developer mode also reports the message. The idle UDP
     * reader sweep follows each packet that did not rethrow.
     */
    public void onPacketReceived(ChunkBuffer packet) {
        try {
            IpHeaderParser ipPacket = new IpHeaderParser(packet.buffer);
            switch (ipPacket.protocol) {
                case IpHeaderParser.TCP:
                    TcpHeaderParser tcpPacket = new TcpHeaderParser(packet, ipPacket.headerLength, ipPacket.payloadLength);
                    handleTcpPacket(ipPacket, tcpPacket);
                    break;
                case IpHeaderParser.UDP:
                    handleUdpPacket(ipPacket, packet.buffer);
                    break;
                case IpHeaderParser.ICMPv4:
                    // The ICMP type and code are the first two bytes after the IP header, masked
                    // to 0-255.
                    LOG.warn("Received ICMP: type={} code={}", packet.buffer.get(ipPacket.headerLength) & 0xFF, packet.buffer.get(ipPacket.headerLength + 1) & 0xFF);
                    break;
                case IpHeaderParser.ICMPv6:
                    LOG.warn("Received ICMPv6: type={} code={}", packet.buffer.get(ipPacket.headerLength) & 0xFF, packet.buffer.get(ipPacket.headerLength + 1) & 0xFF);
                    break;
                default:
                    LOG.warn("Unknown protocol: {} packet={}", ipPacket.protocol, TlsPacketUtils.toHex(ipPacket.buffer.array(), 0, ipPacket.buffer.limit()));
            }
        } catch (Exception e) { //one error with an 'inbound' packet shouldn't affect others
            LOG.error("Unexpected error ", e);
            boolean crashOnError = Diagnostics.debugEnabled || vpnContext.getSession().getBoolean(PrefKey.THROW_RUNTIME_EXCEPTION);
            if (crashOnError) { //when debugging, let runtime errors crash
                if (e instanceof RuntimeException) {
                    LOG.error("Allowing runtime exception to be thrown", e);
                    throw ((RuntimeException) e);
                }
            }
            if (vpnContext.getSession().isDeveloperMode()) {
                notifier.reportError(e.getMessage(), 0);
            }
        }

        //clean up any idle readers
        long now = System.currentTimeMillis();
        // The sweep visits readers from least recently used. It frees those last active before the
        // previous sweep and stops at the first reader active after it; one active exactly at that
        // time is kept and the walk goes on. Example: with sweeps at 60 s and 120 s, the second
        // one frees the leading readers last active before 60 s.
        if (now - lastCleanupMs > 60000) {
            int totalReaders;
            int removed = 0;
            synchronized (udpReaders) {
                totalReaders = udpReaders.size();
                Transport previous = null;
                Iterator<Map.Entry<InetSocketAddress, Transport>> it = udpReaders.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<InetSocketAddress, Transport> e = it.next();
                    //these are maintained in order last -> most recently used
                    Diagnostics.assertTrue(previous == null || previous.getLastActivity() < e.getValue().getLastActivity());
                    previous = e.getValue();
                    if (previous.getLastActivity() < lastCleanupMs) {
                        freeUdpReader(previous);
                        it.remove();
                        removed++;
                    } else if (previous.getLastActivity() > lastCleanupMs) {
                        break;
                    }
                }
            }
            if (removed > 0) {
                LOG.warn("Removed udpreaders: total={} removed={}", totalReaders, removed);
            }
            lastCleanupMs = now;
        }
    }

    /**
     * Stamps lastTcpActivity and passes the packet to the reader factory's capture before any
     * handler work. It then picks the map by IP version and runs deferOrDispatch under
     * handlersLock, so all packet-driven handler changes are serialised.
     */
    private void handleTcpPacket(IpHeaderParser ipPacket, TcpHeaderParser tcpPacket) {
        lastTcpActivity.set(System.currentTimeMillis());
        readerFactory.capture(ipPacket, tcpPacket);

        synchronized (handlersLock) {
            switch (ipPacket.version) {
                case 4:
                    deferOrDispatch(ipPacket, tcpPacket, ipv4Handlers);
                    break;
                case 6:
                    deferOrDispatch(ipPacket, tcpPacket, ipv6Handlers);
                    break;
                default: //unexpected
                    LOG.warn("Unknown ip version" + ipPacket);

            }
        }
    }

    /**
     * UDP is captured first, then answered with ICMP unreachable when there is no network.
     * Otherwise it goes to DNS forwarding or, unless blocked, to the per-destination reader.
     */
    private void handleUdpPacket(IpHeaderParser ipPacket, ByteBuffer rawPacket) {
        readerFactory.capture(ipPacket, rawPacket);
        if (vpnContext.getConnectionType() == null) {
            try {
                sendUnreachable(ipPacket);
            } catch (IOException e) {
                LOG.error("PacketManager.sendUnreachable", e);
            }
            return;
        }
        try {
            // Ports are read straight from the UDP header: the source at offset 0 and the
            // destination at offset 2 past the IP header. The & 0xFFFF turns the signed short into
            // a port; bytes 0xC3 0x50 read as -15536 and become 50000.
            short destPort = rawPacket.getShort(ipPacket.headerLength + 2);
            int remotePort = destPort & 0xFFFF;

            InetSocketAddress source = new InetSocketAddress(ipPacket.source, rawPacket.getShort(ipPacket.headerLength + 0) & 0xFFFF);
            InetSocketAddress dest = new InetSocketAddress(ipPacket.destination, remotePort);

            // Ports 53 and 5353 go to the DNS manager and skip onTunnelOpened, the block check and
            // the UDP readers.
            if (remotePort == 53 || remotePort == 5353) {
                dnsReader.forwardQuery(source, dest, ipPacket, false);
            } else {
                vpnContext.onTunnelOpened(ipPacket.protocol, source, dest);
                if (vpnContext.getSession().getBoolean(PrefKey.DISABLE_PORT_BLOCKING)) {
                    sendUdp(ipPacket, source, dest);
                } else {
                    // The first element of the tracker's proxy chain is passed with the port to
                    // the block rule. If the tracker throws WrappedException, the port-only rule
                    // applies and the log shows UNKNOWN.
                    String[] args = {"UNKNOWN"};
                    boolean blockPort;
                    try {
                        args = vpnContext.getTracker().buildProxyChain(ipPacket.protocol, source, dest);
                        blockPort = config.getUdpBlockConfig().isBlocked(args[0], remotePort);
                    } catch (WrappedException e) {
                        blockPort = config.getUdpBlockConfig().isBlocked(remotePort);
                    }
                    if (blockPort) {
                        LOG.debug("Dropping UDP: port={} source={}", remotePort, args);
                        return;
                    }
                    sendUdp(ipPacket, source, dest);
                }
            }
        } catch (IOException e) {
            LOG.error("PacketManager.parse", e);
        }
    }

    /**
     * Removes the handler by local port, recycles it quietly with true and drops it from
     * openHandlers. Callers must pass the map for the handler's IP version, or the entry stays
     * behind.
     */
    void closeHandler(TcpConnection h, Map<Integer, TcpConnection> handlers) {
        handlers.remove(h.localAddress.getPort());
        h.recycleQuietly(true);
        synchronized (openHandlers) {
            openHandlers.remove(h);
        }
    }

    /**
     * Stops the reader; callers remove it from udpReaders themselves.
     */
    void freeUdpReader(Transport t) {
        LOG.debug("Freeing UDP reader: {}", t.getCount());
        t.stop();
    }

    /**
     * Only when debug logging is on: counts the given handlers by TCP state and logs all ten
     * totals on one line.
     */
    void logConnectionStates(Collection<TcpConnection> openHandlers2) {
        //Log connections
        if (LOG.isDebugEnabled()) {
            int LISTEN = 0;
            int SYN_RECEIVED = 0;
            int ESTABLISHED = 0;
            int FIN_WAIT_1 = 0;
            int FIN_WAIT_2 = 0;
            int CLOSE_WAIT = 0;
            int CLOSING = 0;
            int LAST_ACK = 0;
            int TIME_WAIT = 0;
            int CLOSED = 0;
            for (TcpConnection h : openHandlers2) {
                switch (h.state) {
                    case LISTEN:
                        LISTEN++;
                        break;
                    case SYN_RECEIVED:
                        SYN_RECEIVED++;
                        break;
                    case ESTABLISHED:
                        ESTABLISHED++;
                        break;
                    case FIN_WAIT_1:
                        FIN_WAIT_1++;
                        break;
                    case FIN_WAIT_2:
                        FIN_WAIT_2++;
                        break;
                    case CLOSE_WAIT:
                        CLOSE_WAIT++;
                        break;
                    case CLOSING:
                        CLOSING++;
                        break;
                    case LAST_ACK:
                        LAST_ACK++;
                        break;
                    case TIME_WAIT:
                        TIME_WAIT++;
                        break;
                    case CLOSED:
                        CLOSED++;
                        break;
                }
            }
            LOG.debug("Listen:" + LISTEN + " SYN_RECEIVED:" + SYN_RECEIVED + " ESTABLISHED:" + ESTABLISHED + " FIN_WAIT_1:" + FIN_WAIT_1 + " FIN_WAIT_2:" + FIN_WAIT_2 + " CLOSE_WAIT:" + CLOSE_WAIT + " CLOSING:" + CLOSING + " LAST_ACK:" + LAST_ACK + " TIME_WAIT:" + TIME_WAIT + " CLOSED:" + CLOSED);

        }
    }

    public abstract int getMaxHandlers();

    /**
     * Resets all TCP handlers; {@code blocking} is passed to each reset and recycle.
     */
    public void resetHandlers(boolean blocking) {
        // Sends an RST to and recycles every handler in both maps before clearing them, under
        // handlersLock so no packet creates a handler midway. openHandlers and the time-wait list
        // are not touched here.
        LOG.warn("Reset handlers: blocking={}", blocking);
        synchronized (handlersLock) {
            for (TcpConnection handler : ipv4Handlers.values()) {
                LOG.debug("Reset ipv4handler={}", handler.id);
                handler.sendRstPacket(blocking);
                handler.recycleQuietly(blocking);
            }
            ipv4Handlers.clear();
            for (TcpConnection handler : ipv6Handlers.values()) {
                LOG.debug("Reset ipv6handler={}", handler.id);
                handler.sendRstPacket(blocking);
                handler.recycleQuietly(blocking);
            }
            ipv6Handlers.clear();
        }
        LOG.warn("Handlers reset");
    }

    /**
     * With inBackground the reset runs on a new thread and this method returns at once. Otherwise
     * it runs inline, as run() does while holding primaryChangeLock.
     */
    private void resetHandlersWhere(boolean inBackground, final Transform<TcpConnection, Boolean> filterFn) {
        if (inBackground) {
            new Thread(new Runnable() {
                public void run() {
                    resetMatchingHandlers(filterFn);
                }
            }).start();
        } else {
            resetMatchingHandlers(filterFn);
        }
    }

    /**
     * Each map is handled in two passes: matches are collected while iterating and removed
     * afterwards, since removing from a HashMap during iteration of values() throws
     * ConcurrentModificationException. A filter that throws only skips that handler, and
     * blacklisted destinations are never reset.
     */
    private void resetMatchingHandlers(Transform<TcpConnection, Boolean> filterFn) {
        List<TcpConnection> toReset = new ArrayList<>();
        synchronized (handlersLock) {
            for (TcpConnection handler : ipv4Handlers.values()) {
                try {
                    if (filterFn.func(handler) && !isResetBlacklisted(handler)) {
                        LOG.warn("Resetting ip4 id={} connectionType={} to={} statSource={}", handler.id, handler.getConnectionType(), handler.remoteAddress, handler.remoteHost);
                        toReset.add(handler);
                    }
                } catch (Exception e) {
                    LOG.error("Unexpected exception resetting handlers", e);
                }
            }
            for (TcpConnection h : toReset) {
                h.sendRstPacket(false);
                h.recycleQuietly(false);
                ipv4Handlers.remove(h.localAddress.getPort());
            }
            toReset.clear();

            for (TcpConnection handler : ipv6Handlers.values()) {
                try {
                    if (filterFn.func(handler) && !isResetBlacklisted(handler)) {
                        LOG.warn("Resetting ip6 id={} connectionType={} to={} statSource={}", handler.id, handler.getConnectionType(), handler.remoteAddress, handler.remoteHost);
                        toReset.add(handler);
                    }
                } catch (Exception e) {
                    LOG.error("Unexpected exception resetting handlers", e);
                }
            }
            for (TcpConnection h : toReset) {
                h.sendRstPacket(false);
                h.recycleQuietly(false);
                ipv6Handlers.remove(h.localAddress.getPort());
            }
            toReset.clear();
        }
    }

    /**
     * A handler is spared only while the monitor reports a connection and its remote address
     * string matches the wifi bonding blacklist; with no remote address it can always be reset.
     */
    private boolean isResetBlacklisted(TcpConnection handler) {
        if (connectivityMonitor.isConnected() && (handler.remoteAddress != null) && config.getWifiBonding()
                .isResetConnectionBlacklistedDomain(handler.remoteAddress.toString())) {
            LOG.warn(
                    "Skip resetting id={} connectionType={} to={} statSource={}",
                    handler.id,
                    handler.getConnectionType(),
                    handler.remoteAddress,
                    handler.remoteHost);
            return true;
        }
        return false;
    }

    /**
     * Runs the deferred handler reset after a primary network change.
     */
    @Override
    public void run() {
        // If the primary network is back on the type being reset, the pending reset is dropped.
        // Otherwise one round resets idle old-type handlers connected before primaryChangeTime,
        // counts the rest, and reschedules itself every 500 ms. After 90 s a background pass
        // resets all remaining ones. The lock order is primaryChangeLock, then handlersLock.
        synchronized (primaryChangeLock) {
            if (connectivityMonitor.getConnectionType() == resetConnectionType) {
                LOG.warn("Primary changed back to {}, not resetting handlers", resetConnectionType);
                primaryChangeTask = null;
                resetConnectionType = null;
                return;
            }

            LOG.info("Deferred primary change handler, current primary={} toReset={}", connectivityMonitor.getConnectionType(), resetConnectionType);

            /* Reset handlers of the old connection type that connected before the primary change and are idle */
            final int[] numOtherConn = {0};
            // A handler is reset if it matches resetConnectionType and has a request handler with
            // connectedTime above 0 and before primaryChangeTime. It must also not be a browser
            // app, and be idle over 10 s, or over 1 s when DOWNSTREAM. Example: a non-browser
            // handler idle 3 s is reset only if DOWNSTREAM; otherwise it is counted and retried. A
            // request handler that is not a PassThroughHandler makes the cast throw, which the
            // caller logs as a skip.
            resetHandlersWhere(false, new Transform<TcpConnection, Boolean>() {
                public Boolean func(TcpConnection handler) {
                    boolean toReset = false;
                    Exchange requestHandler = handler.requestHandler;
                    if (handler.getConnectionType() == resetConnectionType && requestHandler != null) {
                        long connectedTime = ((PassThroughHandler) requestHandler).connectedTime;
                        if (connectedTime > 0 && connectedTime < primaryChangeTime) { //connected before the primary change
                            boolean isBrowser = config.isBrowserApp(handler.remoteHost);
                            if (!isBrowser) { //non-browser apps are reset once idle
                                // Idle time uses the monotonic clock in milliseconds, so
                                // lastActivityTime must come from System.nanoTime()/1000000 too;
                                // elapsedMillis is only used for logging.
                                long idleMs = (System.nanoTime() / 1000000) - handler.lastActivityTime;
                                toReset = idleMs > 10_000 || (handler.direction == TcpConnection.Direction.DOWNSTREAM && idleMs > 1000);
                                if (!toReset) {
                                    numOtherConn[0]++;
                                    LOG.info("Skip resetting id={} idle={} browser={} connectionType={} to={} statSource={}", handler.id, handler.elapsedMillis(), isBrowser, handler.getConnectionType(), handler.remoteAddress, handler.remoteHost);
                                }
                            } else {
                                numOtherConn[0]++;
                                LOG.info("Skip resetting id={} idle={} browser={} connectionType={} to={} statSource={}", handler.id, handler.elapsedMillis(), isBrowser, handler.getConnectionType(), handler.remoteAddress, handler.remoteHost);
                            }
                        } else {
                            long ms = primaryChangeTime - ((PassThroughHandler) requestHandler).connectedTime;
                            LOG.info("Skip resetting id={} connected={} connectionType={} to={} statSource={}", handler.id, ms, handler.getConnectionType(), handler.remoteAddress, handler.remoteHost);
                        }
                    } else {
                        LOG.info("Skip resetting id={} RH={} connectionType={} to={} statSource={}", handler.id, requestHandler, handler.getConnectionType(), handler.remoteAddress, handler.remoteHost);
                    }
                    return toReset;
                }
            });

            // Only handlers counted as pending keep the retries going; those skipped for type, a
            // missing request handler or a later connection do not.
            if (numOtherConn[0] > 0) {
                long elapsed = System.currentTimeMillis() - primaryChangeTime;
                LOG.warn("Primary change to {}, still {} more {} handlers to reset, deferred={}ms", connectivityMonitor.getConnectionType(), numOtherConn[0], resetConnectionType, elapsed);
                if (elapsed < 90000) { //no more than 90s
                    this.primaryChangeTask = TaskScheduler.INSTANCE.scheduleTask(this, 500, 0); // rerun this in 500ms
                } else {
                    // Copied to a final local because the background thread may run after
                    // resetConnectionType is cleared below.
                    final ConnectionType typeToReset = resetConnectionType;
                    resetHandlersWhere(true, new Transform<TcpConnection, Boolean>() {
                        public Boolean func(TcpConnection handler) {
                            boolean toReset = false;
                            if (handler.getConnectionType() == typeToReset) {
                                Exchange requestHandler = handler.requestHandler;
                                // This last pass ignores idleness and browser status: any old-type
                                // handler without a request handler, or connected before the
                                // change, is reset.
                                if (requestHandler == null || ((PassThroughHandler) requestHandler).connectedTime < primaryChangeTime) {
                                    toReset = true;
                                }
                            }
                            return toReset;
                        }
                    });
                    primaryChangeTask = null;
                    resetConnectionType = null;
                }
            } else {
                LOG.warn("Primary change to {}: no more {} handlers to check", connectivityMonitor.getConnectionType(), resetConnectionType);
            }
        }
    }

    /**
     * Keeps one reader per destination; a later packet from another source to the same destination
     * reuses the reader made for the first source. At the cap, the least recently used reader is
     * removed and stopped before the new one is started and registered. The send happens after the
     * lock is released.
     */
    private void sendUdp(IpHeaderParser ipPacket, InetSocketAddress source, InetSocketAddress dest) throws IOException {
        Transport t;
        synchronized (udpReaders) {
            t = udpReaders.get(dest);
            if (t == null) {
                if (udpReaders.size() >= MAX_UDP_READERS) { //recycle
                    Iterator<Transport> kv = udpReaders.values().iterator();
                    t = kv.next();
                    kv.remove();
                    Diagnostics.assertTrue(udpReaders.size() <= MAX_UDP_READERS);
                    LOG.warn("Max udpReaders reached ({}), recycling: {}", MAX_UDP_READERS, t);
                    freeUdpReader(t);
                }
                t = createUdpReader(source, dest);
                t.start();
                udpReaders.put(dest, t);
            }
        }
        t.send(ipPacket);
    }

    /**
     * Builds an ICMP error from the original destination back to the original source. It writes
     * the error, with the original packet's buffer, through the DNS manager's addressProvider.
     * Synchronised on this instance; a null dnsReader drops the packet.
     */
    private void sendUnreachable(IpHeaderParser ipPacket) throws IOException {
        synchronized (this) {
            DnsManager dnsForwarder = dnsReader;
            if (dnsForwarder == null) {
                LOG.error("DNS reader null, dropping packet");
                return;
            }
            //send unreachable back to VPN

            IcmpErrorPacket icmpUnreachablePacket = new IcmpErrorPacket(ipPacket.destination, ipPacket.source);
            //build an IP header for the response packet. We'll just swap the old source and destination
            icmpUnreachablePacket.write(0, (byte) 0, ipPacket, true);
            //write to return channel
            dnsForwarder.addressProvider.write(icmpUnreachablePacket, ipPacket.buffer);
        }
    }

    /**
     * Must run before the first orphaned non-SYN packet, since handlePacket uses rootHandler
     * without a null check.
     */
    public void start2() {
        LOG.info("Starting packet manager");
        /* Handler for outgoing connections */
        rootHandler = PacketManager.this.createHandler(0, vpnContext, readerFactory, relay, dispatcher, metricsSink);
        // The DNS manager (and its heartbeat) runs while the packet manager does; stop() stops it.
        dnsReader.start();
    }

    /**
     * Shuts down in this order: cancel the retransmit task and forget open handlers, stop DNS,
     * stop and drop every UDP reader, send an RST to and recycle all handlers without blocking,
     * then clear the time-wait list.
     */
    public void stop() {
        LOG.warn("Stopping");
        synchronized (openHandlers) {
            Marked.Tag2 cleanupTask = this.cleanupTask;
            if (cleanupTask != null) {
                ((TaskScheduler.ScheduledTaskHandle) cleanupTask).cancel();
            }
            openHandlers.clear();
        }
        dnsReader.stop();

        synchronized (udpReaders) {
            for (Transport reader : udpReaders.values()) {
                reader.stop();
            }
            udpReaders.clear();
        }

        resetHandlers(false);
        synchronized (timeWaitHandlers) {
            timeWaitHandlers.clear();
        }
        LOG.warn("Stopped");
    }


    /**
     * Resets every handler bound to the failed network type on a background thread. Unlike run(),
     * it ignores idleness and connection time, but the wifi bonding blacklist still applies.
     */
    @Override public void onConnectionFailed(final ConnectionType connectionType) {
        resetHandlersWhere(true, new Transform<TcpConnection, Boolean>() {
            @Override public Boolean func(TcpConnection handler) {
                return handler.getConnectionType() == connectionType;
            }


        });
    }

    /**
     * Holds a parsed SYN and the wall-clock time after which deferOrDispatch replays it. Equality
     * is by identity, which deferredPackets.indexOf relies on.
     */
    static class DeferredPacket {
        final IpHeaderParser ipPacket;
        final TcpHeaderParser tcpPacket;
        final long deadlineMs;

        public DeferredPacket(IpHeaderParser ipPacket,
                              TcpHeaderParser tcpPacket,
                              long deadlineMs) {
            this.ipPacket = ipPacket;
            this.tcpPacket = tcpPacket;
            this.deadlineMs = deadlineMs;
        }


    }
}
