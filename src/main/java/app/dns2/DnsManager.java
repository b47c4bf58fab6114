/*
 * Routes DNS queries from the VPN tunnel to upstream servers over each connection type, and
 * returns replies and blocked-domain answers through the same handlers. The static create method
 * picks an explicit handler factory from configuration and replaces any previous singleton. Server
 * addresses arrive through onAddresses and onAddressesChanged, are stored by handleConnected and
 * updateExplicitDns, and become handlers through startHandlers and getOrCreateHandler. Each query
 * passes through forwardQuery, registerRoute, sendQuery, sendViaHandler and checkHandler, and too
 * many unanswered requests trigger restartHandler. The two-row arrays are indexed by
 * ConnectionType ordinal and shared by all these paths; stopHandlers empties a row when its
 * connection type is lost.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.DnsProtocolConfig.SupportedProtocols;
import com.velledex.common.config.DomainMatcherConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;

import app.account.match.ProxyService;
import app.blacklist.BlacklistManager;
import app.cache.ConnectionDetailsManager;
import app.cache.error.SilentException;
import app.cache.error.WrappedException;
import app.cache.forwarding.CacheRequestRouter;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.ProxySession;
import app.cache.forwarding.ThrottleController;
import app.cache.manager.NetworkController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.StatusReporter;
import app.cache.usage.EffectiveBitrateConfig;
import app.cache.usage.CacheService2;
import app.di.ProxyController;
import app.net.dns.heartbeat.DnsHeartbeat;
import app.net.dns.heartbeat.PendingQueries;
import app.logging.LoggerProvider;
import app.net.api.AbstractHttpConnection;
import app.net.api.HttpConnection;
import app.prefs.ConnectionAddresses;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TaskScheduler;
import app.prefs.Transform;
import f.g.setup.ProtectionStatusSource;
import net.jalvovia.util.AddressComparator;
import net.jalvovia.util.InetUtils;
import net.ixvevel.codec.IpHeaderParser;
import net.rallaro.channel.ChannelContext;
import net.rallaro.channel.ConnectionInfo;
import net.rallaro.channel.SocketManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import static app.prefs.Diagnostics.assertTrue;
import static app.prefs.Diagnostics.assertWithMessage;
import static com.velledex.agent.messaging.model.ConnectionType.CELLULAR;
import static com.velledex.agent.messaging.model.ConnectionType.ROAMING;
import static com.velledex.agent.messaging.model.ConnectionType.WIFI;

/**
 * This class manages the DNS replies that we'll get.
 * It automatically creates the DNS handlers necessary for this.
 */

public class DnsManager extends ConnectionInfo implements Transport, ConnectionController.ConnectionCallback, HttpConnection.Listener {
    /**
     * Factory for handlers that talk to the servers the network supplied. Every create call
     * replaces it with a new IpReaderFactoryNoCache. sendQuery uses it for the default tables, and
     * it also becomes the explicit factory when no explicit one could be built.
     */
    public static DohHandlerFactory defaultFactory;
    /**
     * IPv4 addresses that tunnel queries are sent to. forwardQuery turns a query's destination
     * into its position in this list (serverIndex). The list size also sets the width of each IPv4
     * handler row and how many addresses limitAddresses keeps.
     */
    public static final List<String> primaryIpv4Servers = Collections.unmodifiableList(Arrays.asList("1.2.3.4", "2.3.4.5"));
    /**
     * IPv6 counterpart of primaryIpv4Servers. It sets serverIndex for IPv6 destinations and the
     * width of the IPv6 handler rows and address rows.
     */
    public static final List<String> primaryIpv6Servers = Collections.unmodifiableList(Arrays.asList("2606:4700:4700::1234", "2606:4700:4700::2345"));
    /**
     * Evaluates to 60,000 ms, because max(10,000, 60,000) = 60,000. sendQuery uses it as the
     * spacing between routeTable cleanups.
     */
    public static final long cleanupIntervalMs = Math.max(10 * 1000, 60 * 1000);
    /**
     * Connection types that forwardQuery sends each query over while connectivity reports bonding.
     * When bonding is off, it sends only over wifiTypes or cellularTypes, following the active
     * network.
     */
    public static final List<ConnectionType> wifiAndCellTypes = Arrays.asList(WIFI, CELLULAR);
    public static final List<ConnectionType> wifiTypes = Arrays.asList(WIFI);
    public static final List<ConnectionType> cellularTypes = Arrays.asList(CELLULAR);

    /**
     * Current singleton. create stops and replaces the previous one before it builds a new
     * instance.
     */
    public static DnsManager instance = null;

    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(DnsManager.class.getSimpleName());
    public long unusedCounterC;
    public long unusedCounterD;
    /**
     * Time of the first query sent over WIFI. forwardQuery sets it only while it is 0, and
     * sendQuery reports the time elapsed since then to connectivity.recordTime on every query.
     */
    public long lastWifiSent;
    public long lastCellSent;
    /**
     * Updated by forwardQuery on each WIFI send and read by the heartbeat idle check built in
     * start. Being volatile, a write is visible to that check even when it runs on another thread.
     */
    public volatile long lastWifiQuery;
    /**
     * Cached bonding state, null until the first isReaderAllowed call. handleConnected refreshes
     * it, so readers for the non-active type are allowed or refused by the bonding state seen at
     * that moment.
     */
    public Boolean bondingCached;
    /**
     * Cached address info per connection type. getAddressInfo fills it lazily under typeLock, and
     * stopHandlers clears it so that the next call asks the DnsHost again.
     */
    public ConnectionAddresses cellularAddressInfo;
    public ConnectionAddresses wifiAddressInfo;
    public long unusedTimestamp;
    public long nextCleanupTime;
    /**
     * Time of the last explicit refresh. refreshExplicitDns uses it to allow at most one forced
     * refresh per second while explicit addresses are already known.
     */
    public long lastRefreshTime;
    /**
     * Source ports for the VPN-side addresses of explicit handlers. Each updateExplicitDns call
     * takes one fresh port per address family it supports, so the first port handed out is 30001.
     */
    public final AtomicInteger vpnPortCounter = new AtomicInteger(30000);
    /**
     * Network-supplied IPv4 servers, one row per ConnectionType ordinal, holding at most
     * primaryIpv4Servers.size() entries. An empty row means that connection type has no default
     * IPv4 server.
     */
    public final Inet4Address[][] networkIpv4 = new Inet4Address[2][0];
    /**
     * Explicit IPv4 servers per connection type. A non-empty row switches sendQuery to the
     * explicit handlers for that type. The array also serves as the lock for its own updates in
     * updateExplicitDns.
     */
    public final Inet4Address[][] explicitIpv4 = new Inet4Address[2][0];
    /**
     * IPv6 counterpart of networkIpv4, filled by the constructor, handleConnected and
     * stopHandlers.
     */
    public final Inet6Address[][] networkIpv6 = new Inet6Address[2][0];
    /**
     * IPv6 counterpart of explicitIpv4. A non-empty row enables explicit IPv6 handlers, and the
     * array locks its own updates.
     */
    public final Inet6Address[][] explicitIpv6 = new Inet6Address[2][0];
    /**
     * Maps the rewritten query id placed in each forwarded packet back to the client's route.
     * blockDomain uses it to answer the original sender, and sendQuery prunes entries that have
     * waited longer than 10 seconds.
     */
    public final PendingQueries routeTable = new PendingQueries();
    /**
     * Query names per rewritten id, kept only while debug logging is enabled and read by
     * logDnsMap. Access is synchronized on the map itself.
     */
    public final Map<Integer, List<String>> queriesByRequestId = new HashMap<>();
    /**
     * Pending messages per domain. blockDomain turns one into an NXDOMAIN reply. Access is
     * synchronized on onConnected.
     */
    public Map<String, Message> pendingBlockedMessages = new HashMap<>();
    /**
     * Lock object guarding pendingBlockedMessages, despite its name.
     */
    public final Object onConnected = new Object();
    public boolean refreshStarted = false;
    /**
     * Makes onResponseError show at most one error notification for the lifetime of this instance.
     */
    public boolean errorNotified = false;
    /**
     * One flag per connection type. getAndSet in restartHandler lets only the first caller start a
     * connectivity check while the flag is true.
     */
    public AtomicBoolean[] restartInProgress = new AtomicBoolean[]{new AtomicBoolean(false), new AtomicBoolean(false)};
    public final Object typeLock = new Object();
    /**
     * Count of response errors, shown as the final "e<N>" part of the status string.
     */
    public int errorCount = 0;
    /**
     * Time of the last status update, which throttles reportStatus to one update per 2 seconds
     * unless immediate is requested.
     */
    public long lastReportTime = 0;
    /**
     * Set by the provider's onConnected and cleared by onClosed. While it is false,
     * refreshExplicitDns does nothing.
     */
    public boolean providerAvailable = true;
    /** When the first of a run of DoH TLS handshake errors was seen; 0 when none is pending. */
    public long sslHandshakeErrorTime;
    /**
     * Addresses answered for bandwidth-managed hosts, keyed by record text, each with its TTL.
     * recordManagedIps fills and prunes this map, and isBandwidthManaged reads it.
     */
    public final ConcurrentHashMap<String, InetUtils.TimedHost> managedIps = new ConcurrentHashMap<>();
    public long managedIpsExpiry = Long.MAX_VALUE;
    /**
     * Time of the last pass that pruned expired managedIps entries. Passes run at most once a
     * minute.
     */
    public long lastManagedCleanup = 0;
    public PreferencesApi settings;
    public final BlacklistManager blockedDomains;
    public DnsHost addressProvider;
    public ProxySession network;
    public ConnectionController connectivity;
    public final SocketManager protector;
    public final DohHandlerFactory explicitFactory;
    public final ProxyControlBase vpnController;
    public final ProxyService providerLookup;
    /**
     * DNS provider connection, which is null when safe DNS is off or the lookup failed. Every use
     * in this class checks for null first.
     */
    public final HttpConnection dnsProvider;
    public final NetworkController dnsConfig;
    public final StatusReporter statsReporter;
    public final ProtectionStatusSource onNetDetector;
    /**
     * Default IPv4 handlers indexed [connection type ordinal][serverIndex]. Slots stay null until
     * getOrCreateHandler fills them, and stopHandlers resets them to null.
     */
    public DohHandler[][] defaultHandlers4;
    /**
     * Explicit IPv4 handlers, laid out like defaultHandlers4 and created by the explicit factory.
     */
    public DohHandler[][] explicitHandlers4;
    public DohHandler[][] defaultHandlers6;
    public DohHandler[][] explicitHandlers6;
    public final Dns64Listener2 packetTunnel;
    public final DnsHeartbeat heartbeat;
    public final ThrottleController networkState;
    /**
     * Deferred-packet setting, read from the global configuration once at construction.
     */
    public final boolean deferPackets;
    public final double highAvailableMemory;

    /**
     * Synchronized so that two calls cannot interleave in stopping the old singleton and
     * publishing a new one.
     */
    public static synchronized DnsManager create(PreferencesApi settings, SocketManager protector,
                                                 DnsHost addressProvider, ProxySession network, ChannelContext packetTunnel,
                                                 CacheRequestRouter packetForwarder, StatusReporter statsReporter, ConnectionController connectivity, BlacklistManager blockedDomains,
                                                 CacheService2 httpCacheProxy, ProxyControlBase vpnController, ProxyService providerLookup,
                                                 NetworkController dnsConfig, ProxyController wifiController, Dns64Listener2 packetTunnel2,
                                                 ConnectionDetailsManager connectionDetailsManager, ProtectionStatusSource onNetDetector) {
        DohHandlerFactory explicitFactory = null;
        HttpConnection dnsProvider = null;

        // The loop body runs once; break serves as an early exit when safe DNS is disabled or once
        // the factory choice is made.
        while (true) {
            if (!settings.getBoolean(PrefKey.DNS_USE_SAFE_DNS)) {
                break;
            }

            try {
                // The saved safe DNS level selects which protocol configuration is enabled, and
                // that configuration names the protocol and provider.
                DnsProtocolConfig enabledConfig = MoboConfigInstance.get().getGlobal().getDns().getEnabledConfig(settings.getString(PrefKey.DNS_SAFE_DNS_LEVEL));
                log.warn("Using {} method with {} factory", settings.getString(PrefKey.DNS_METHOD), enabledConfig.getProtocol());

                try {
                    // A failed provider lookup leaves dnsProvider null, and the rest of the setup
                    // continues without a provider.
                    dnsProvider = providerLookup.findAccount(enabledConfig.getProvider());

                } catch (WrappedException ignored) {}

                // DOH builds a DefaultDohHandlerFactory, IP builds an IpReaderFactory, DOT throws,
                // and any other protocol leaves explicitFactory null.
                if (SupportedProtocols.DOH.matches(enabledConfig.getProtocol())) {
                    explicitFactory = new DefaultDohHandlerFactory((AbstractHttpConnection) dnsProvider, addressProvider,
                        statsReporter, packetForwarder, packetTunnel, httpCacheProxy, enabledConfig, settings, providerLookup);
                } else if (SupportedProtocols.DOT.matches(enabledConfig.getProtocol())) {
                    // todo: add a new dnsFactory for DoT
                    throw new IllegalStateException("Not yet supported: " + enabledConfig.getProtocol());
                } else if (SupportedProtocols.IP.matches(enabledConfig.getProtocol())) {
                    explicitFactory = new IpReaderFactory(addressProvider, dnsProvider);
                }

            } catch (Exception e) {
                // Any failure here, including the DOT exception, leaves explicitFactory null, so
                // the default factory is used below.
                log.warn("Error enabling explicit DNS", e);
            }
            break;
        }

        defaultFactory = new IpReaderFactoryNoCache(addressProvider);
        // Without an explicit factory, both handler families share one factory, so explicit
        // handlers behave like default ones.
        if (explicitFactory == null) {
            log.warn("Using default factory");
            explicitFactory = defaultFactory;
        } else if (providerLookup != null) {
            // Address resolution through the provider starts only when an explicit factory was
            // actually built.
            providerLookup.resolveAddresses(new ProviderReadyCallback(connectivity));
        }

        // The previous instance is stopped first, so its handlers and listeners are released
        // before the new instance registers its own.
        if (instance != null) {
            log.warn("Reiniting DNS, stopping previous: old={} new={}", instance.explicitFactory.getType(), explicitFactory.getType());
            instance.stop();
            instance = null;
        }

        instance = new DnsManager(settings, protector, addressProvider, network, connectivity, blockedDomains, explicitFactory,
            vpnController, providerLookup, dnsProvider, dnsConfig, statsReporter, wifiController, packetTunnel2, connectionDetailsManager, onNetDetector);
        return instance;
    }

    public DnsManager(PreferencesApi settings, SocketManager udpService, DnsHost addressProvider, ProxySession network,
                      ConnectionController connectivity, BlacklistManager blockedDomains, DohHandlerFactory explicitFactory,
                      ProxyControlBase vpnController, ProxyService providerLookup, HttpConnection dnsProvider,
                      NetworkController dnsConfig, StatusReporter statsReporter, ProxyController wifiController, Dns64Listener2 packetTunnel,
                      ConnectionDetailsManager connectionDetailsManager, ProtectionStatusSource onNetDetector) {
        this.vpnController = vpnController;
        this.statsReporter = statsReporter;
        this.packetTunnel = packetTunnel;
        this.dnsConfig = dnsConfig;
        this.settings = settings;
        this.blockedDomains = blockedDomains;
        this.addressProvider = addressProvider;
        this.network = network;
        this.connectivity = connectivity;
        this.protector = udpService;
        this.explicitFactory = explicitFactory;
        this.providerLookup = providerLookup;
        this.dnsProvider = dnsProvider;
        this.onNetDetector = onNetDetector;

        // Cancels any earlier DNS error notification for both types, using the same id (ordinal +
        // 100) that onResponseError shows.
        registerConnectionType(WIFI);
        registerConnectionType(CELLULAR);

        // Two rows, one per connection type, each as wide as the matching server list, so
        // serverIndex addresses a slot directly.
        defaultHandlers4 = new DohHandler[2][primaryIpv4Servers.size()];
        explicitHandlers4 = new DohHandler[2][primaryIpv4Servers.size()];
        defaultHandlers6 = new DohHandler[2][primaryIpv6Servers.size()];
        explicitHandlers6 = new DohHandler[2][primaryIpv6Servers.size()];

        List<Inet4Address> network4 = new ArrayList<>();
        List<Inet6Address> network6 = new ArrayList<>();
        List<InetAddress> netAddresses = connectivity.getAddresses();
        // Only addresses known at construction, for the currently active type, are classified;
        // IPv6 addresses are kept only if that type reports IPv6.
        classifyAddresses(network.getConnectionType(), netAddresses, network4, network6);
        // Only the active type's row is filled here; the other row stays empty until an
        // onAddresses call brings its servers.
        if (network.getConnectionType() == WIFI) {
            networkIpv4[0] = limitAddresses(primaryIpv4Servers.size(), network4).toArray(new Inet4Address[0]);
            networkIpv4[1] = new Inet4Address[0];
            networkIpv6[0] = limitAddresses(primaryIpv6Servers.size(), network6).toArray(new Inet6Address[0]);
            networkIpv6[1] = new Inet6Address[0];
        } else {
            networkIpv4[0] = new Inet4Address[0];
            networkIpv4[1] = limitAddresses(primaryIpv4Servers.size(), network4).toArray(new Inet4Address[0]);
            networkIpv6[0] = new Inet6Address[0];
            networkIpv6[1] = limitAddresses(primaryIpv6Servers.size(), network6).toArray(new Inet6Address[0]);
        }

        log.warn("DNS: network4: {}\nnetwork6: {}", Arrays.deepToString(networkIpv4), Arrays.deepToString(networkIpv6));

        // the returned address is not used
        try {
            InetAddress.getByAddress(new byte[]{8,8,8,8});
        } catch (UnknownHostException ignored){}

        // The tunnel gets the DnsHost before the heartbeat and the listeners are set up.
        packetTunnel.onCreate(addressProvider);

        heartbeat = new DnsHeartbeat(connectivity, addressProvider, vpnController);
        // Registers for provider connect and close events, which arrive as onConnected() and
        // onClosed() and switch explicit DNS on or off.
        if (dnsProvider != null) {
            dnsProvider.addListener(this);
        }
        // Registers for connectivity events, which arrive as onAddresses and onConnectionFailed.
        connectivity.addListener(this);
        // The cache-clearing callback is registered with the connection details manager rather
        // than with connectivity.
        ClearCacheCallback clearCache = new ClearCacheCallback(this, vpnController);

        connectionDetailsManager.addConnectionListener(clearCache);
        networkState = new ThrottleController(network, network.getRequestContext(), connectivity);
        deferPackets = MoboConfigInstance.get().getGlobal().getVpn().getDeferredPacketConfig().isDeferPackets();
        highAvailableMemory = MoboConfigInstance.get().getGlobal().getPacketTunnel().getHighAvailableMemory();
    }

    /**
     * check in all handlers, that there are no handlers with requestcount over the allowed maxQueryAttempts
     */
    public static boolean noStaleHandlers(int maxQueryAttempts, DohHandler[][] dnsHandlers, InetAddress[][] availableAddresses) {
        // Returns true only when no handler with a request count below maxQueryAttempts points at
        // an address in the matching row of availableAddresses. For example, with a limit of 50,
        // one handler with 3 unanswered requests whose remote matches a listed address makes the
        // result false. A handler with 60 unanswered requests is ignored.
        if (log.isInfoEnabled())
            log.info("availableAddresses: {}", Arrays.deepToString(availableAddresses));

        for (int connType = 0; connType < dnsHandlers.length; connType++) {
            DohHandler[] handlers = dnsHandlers[connType];
            InetAddress[] addresses = availableAddresses[connType];
            log.info("conntype: {} handler length: {} addresses length: {}", connType, handlers != null ? handlers.length : "null", addresses != null ? addresses.length : "null");
            ArrayList<String> addrStrings = new ArrayList<>();
            // Rows whose handlers or addresses are null or empty are skipped, so they count as
            // having no fresh handler.
            if (addresses != null && handlers != null && handlers.length > 0) {
                for (InetAddress addr : addresses) addrStrings.add(addr.getHostAddress());
                for (DohHandler handler : handlers) {
                    if (handler != null && handler.getRequestCount() < maxQueryAttempts) {
                        // Comparison uses host address strings only, so the remote port plays no
                        // part.
                        String hdlAddressStr = handler.getRemoteAddress().getAddress().getHostAddress();
                        if (addrStrings.contains(hdlAddressStr)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public static int getPort(SupportedProtocols protocol) {
        // Standard ports: 853 for DNS over TLS, 443 for DNS over HTTPS, and 53 for every other
        // protocol.
        switch (protocol) {
            case DOT:
                return 853;
            case DOH:
                return 443;
            default:
                return 53;

        }
    }

    public static ByteBuffer getWrappedUdpPayload(IpHeaderParser packetHeaderParser) {
        // the DNS payload starts after the 8-byte UDP header
        int payloadIndex = packetHeaderParser.headerLength + 8;
        // The view starts after the IP header and the 8-byte UDP header. For a 20-byte IPv4 header
        // the DNS payload starts at offset 28 and runs to the end of the backing array.
        return ByteBuffer.wrap(packetHeaderParser.buffer.array(), payloadIndex, packetHeaderParser.buffer.array().length - payloadIndex);
    }

    public static boolean isCloseNotify(Exception e) {
        // True only for TLS handshake failures whose message contains the close-notify alert text.
        return e instanceof SSLHandshakeException && e.getMessage().contains("SSLV3_ALERT_CLOSE_NOTIFY");
    }

    /**
     * Returns the question names in the packet, or an empty array if parsing throws, so callers
     * can treat an empty result as "not parsed". Callers that do not need the answered flag pass
     * null for it.
     */
    public static String[] parseQuestions(IpHeaderParser packetHeaderParser, boolean[] outIsFirstAnswered) {
        try {
            ByteBuffer dns = getWrappedUdpPayload(packetHeaderParser);
            String[] queries = InetUtils.parseDnsNames(dns, outIsFirstAnswered);
            return queries;
        } catch (Exception e) {
            log.warn("Error parsing DNS request: " + e.getMessage());
            return new String[0];
        }
    }

    public final void reportStatus(boolean immediate) {
        // No status string is built while the VPN controller has status reporting turned off.
        if (!vpnController.isStatusEnabled())
            return;

        long now = System.currentTimeMillis();
        // Example status with one active WIFI default IPv4 handler that has 3 unanswered requests,
        // all other slots empty and no errors: "U:w3/-/-/-/-/-/-/-/e0". Each type contributes two
        // IPv4 slots and then two IPv6 slots.
        if (immediate || now - lastReportTime >= 2000) {
            StringBuilder b = new StringBuilder("U:");
            char d;
            for (ConnectionType connType : wifiAndCellTypes) {
                // A non-empty explicit row means the explicit handlers are the ones in use, shown
                // with an upper-case letter.
                boolean proProtectedActive = explicitIpv4[connType.ordinal()].length > 0;
                // Default protection - WIFI: 'w' & Cell: 'c'
                // Pro protection   - WIFI: 'W' & Cell: 'C'
                d = proProtectedActive ? (connType == WIFI ? 'W' : 'C') : (connType == WIFI ? 'w' : 'c');
                for (DohHandler handler : proProtectedActive ? explicitHandlers4[connType.ordinal()] : defaultHandlers4[connType.ordinal()]) {
                    if (handler != null && handler.isActive())
                        b.append(d).append(handler.getRequestCount());
                    else b.append('-');
                    b.append('/');
                }
                proProtectedActive = explicitIpv6[connType.ordinal()].length > 0;
                d = proProtectedActive ? (connType == WIFI ? 'W' : 'C') : (connType == WIFI ? 'w' : 'c');
                for (DohHandler handler : proProtectedActive ? explicitHandlers6[connType.ordinal()] : defaultHandlers6[connType.ordinal()]) {
                    if (handler != null && handler.isActive())
                        b.append(d).append(handler.getRequestCount());
                    else b.append('-');
                    b.append('/');
                }
            }

            b.append('e').append(this.errorCount);
            lastReportTime = now;
            vpnController.updateStatus(1, b.toString());
        }
    }

    @Override
    public void onAddresses(ConnectionType connType, List<InetAddress> dnsAddresses) {
        // The tag "onConnected" only labels the log line written when the update is dropped as
        // unchanged.
        onAddressesChanged("onConnected", connType, dnsAddresses);
    }

    /**
     * The reply goes through slot 0 of the first default IPv4 row that has a handler, else of the
     * first default IPv6 row. It is sent from the query's destination to its source, so the client
     * sees it come from the server it asked. If there is no such handler, the reply is dropped.
     */
    public final void sendDnsResponse(PendingQueries.PendingQuery aQuery, byte[] wire) {
        DohHandler handler = null;
        for (DohHandler[] handlers : this.defaultHandlers4)
            if (handlers[0] != null) {
                handler = handlers[0];
                break;
            }
        if (handler == null) {
            for (DohHandler[] handlers : this.defaultHandlers6)
                if (handlers[0] != null) {
                    handler = handlers[0];
                    break;
                }
        }

        if (handler != null) {
            // Copies the wire bytes into a fresh heap buffer whose limit equals the message
            // length.
            ByteBuffer buffer = ByteBuffer.allocate(wire.length);
            System.arraycopy(wire, 0, buffer.array(), 0, wire.length);
            buffer.limit(wire.length);
            try {
                handler.sendDatagram(aQuery.destination, aQuery.source, buffer);
            } catch (IOException e) {
                log.error("Error sending DNS response", e);
            }
        }
    }

    @Override
    public void onConnected() {
        // Provider connection is up, so explicit DNS is allowed again and refreshed for each type
        // connectivity supports.
        providerAvailable = true;
        if (connectivity.isSupported(CELLULAR))
            refreshExplicitDns(CELLULAR, false);
        if (connectivity.isSupported(WIFI))
            refreshExplicitDns(WIFI, false);
    }

    @Override
    public InetSocketAddress getLocalAddress2() {
        // This object is not a real endpoint, so the transport address getters and send throw.
        throw new RuntimeException("Not using getSourceAddress() on dns manager");
    }

    @Override
    public void onClosed() {
        // Provider connection closed, so the explicit rows are emptied through an empty address
        // list. sendQuery then falls back to the default handlers.
        providerAvailable = false;
        List<InetAddress> list = new LinkedList<>();
        if (connectivity.isSupported(CELLULAR)) {
            updateExplicitDns(CELLULAR, list);
        }
        if (connectivity.isSupported(WIFI)) {
            updateExplicitDns(WIFI, list);
        }
    }

    public void checkHandler(DohHandler handler, PendingQueries.PendingQuery query) throws IOException, WrappedException {
        // Each WrappedException thrown here is caught in sendViaHandler, which then skips sending
        // on this handler.
        if (!isReaderAllowed(handler.getConnectionType(), false)) {
            throw new WrappedException("Reader not allowed for " + handler.getConnectionType());
        }
        // A stopped TCP handler is refused outright. A stopped UDP handler is refused when its
        // type is not supported; otherwise it is only logged, since getOrCreateHandler has already
        // tried to start it.
        if (!handler.isRunning()) {
            if (handler.isTcp()) {
                throw new WrappedException("Handler disabled");
            }

            if (!connectivity.isSupported(handler.getConnectionType())) {
                String msg = handler.getClass().getSimpleName() + " not running but " + handler.getConnectionType() + " not connected, not starting";
                log.debug(msg);
                throw new WrappedException(msg);
            }

            assertTrue(handler.isClosing());
            log.warn("{} {} >> {} not running, started={}",
                handler.getClass().getSimpleName(), handler.getConnectionType(),
                handler.getRemoteAddress(), handler.isClosing()
            );


        }

        // Only queries whose first question was not already flagged as answered in registerRoute
        // advance the unanswered counter.
        if (!query.answered) {
            // Counter of consecutive unanswered requests. With 50 or more the handler is restarted
            // at once. Above 20 it is restarted once 10 seconds have passed since its start time:
            // 25 requests 12 seconds after start restart it with limit 20, while 25 requests after
            // 5 seconds do nothing.
            int requestCount = handler.nextRequestId();
            if (requestCount > 2) {
                log.info("{} {} unanswered: {}", handler.getClass().getSimpleName(), handler.getConnectionType(), requestCount);
            } else {
                log.debug("{} {} unanswered: {}", handler.getClass().getSimpleName(), handler.getConnectionType(), requestCount);
            }

            // connect to another remote since there are 50 unanswered queries
            if (requestCount >= 50) {
                log.warn("{} DNS: Exceeded MAX consecutive unanswered={}", handler.getConnectionType(), requestCount);
                handler.getRemoteAddress();
                restartHandler(handler, 50);
            }
            // reconnect to remote if 20 consecutive queries go unanswered for more than 10 secs
            else if (requestCount > 20 && (System.currentTimeMillis() - handler.getStartTime()) > 10000L) {
                log.warn("{} DNS: Exceeded MIN consecutive unanswered={} lastSent={}/{}", handler.getConnectionType(), requestCount, System.currentTimeMillis() - handler.getStartTime(), handler.getStartTime());
                handler.getRemoteAddress();
                restartHandler(handler, 20);
            }
        }

        reportStatus(false);
    }

    public void blockDomain(final String domain) {
        log.warn("Blocking domain " + domain);
        // The work runs on a new thread, so the caller does not wait on sending or on the
        // blacklist.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Message wireMsg = null;
                // Removing the message under the lock hands it to exactly one blockDomain call for
                // that domain.
                synchronized (onConnected) {
                    wireMsg = pendingBlockedMessages.remove(domain);
                }
                if (wireMsg != null) {
                    int queryId = wireMsg.getHeader().getID();
                    PendingQueries.PendingQuery aQuery = routeTable.remove(queryId);
                    if (aQuery != null) {
                        // The message carries the rewritten id; restoring the route's original id
                        // before sending makes the client accept the NXDOMAIN reply.
                        wireMsg.getHeader().setID(aQuery.routeId);
                        wireMsg.getHeader().setRcode(Rcode.NXDOMAIN);
                        sendDnsResponse(aQuery, wireMsg.toWire());
                    }
                }
                // The domain is added to the blacklist after any pending reply has been sent.
                blockedDomains.blockDomain(domain);
            }
        });
        t.start();
    }

    /**
     * If any question name matches a throttled domain of any rule, every A and AAAA answer is
     * recorded with its TTL. Expired entries are pruned at most once every 60 seconds, whether or
     * not anything matched.
     */
    public void recordManagedIps(Message msg) {
        Record[] message_section = msg.getSectionArray(Section.QUESTION);

        if (message_section.length > 0) {
            boolean isRequestedHostManaged = false;
            String qh = null;
            // The labelled break leaves all three loops on the first match, so qh holds the
            // matching name for the log below.
            hostSearch:
            for (Record r : message_section) {
                qh = r.getName().toString(true);
                for (EffectiveBitrateConfig rule : networkState.ruleSource.listAccounts()) {
                    for (DomainMatcherConfig matcher : rule.throttledDomains) {
                        if (matcher.matches(qh)) {
                            isRequestedHostManaged = true;
                            break hostSearch;
                        }
                    }
                }
            }

            if (isRequestedHostManaged) {
                message_section = msg.getSectionArray(Section.ANSWER);
                for (Record r : message_section) {
                    if (r instanceof ARecord || r instanceof AAAARecord) {
                        String ip = r.rdataToString();
                        log.info("Adding bandwidth managed IP: {}/{}:{}", qh, ip, r.getTTL());
                        managedIps.put(ip, new InetUtils.TimedHost(ip, r.getTTL()));
                    }
                }
            }
        }

        // Example: with the last pruning at t = 0, a message at t = 45 s skips pruning, while one
        // at t = 61 s prunes and resets the time.
        if (System.currentTimeMillis() - 60000L > lastManagedCleanup) {
            lastManagedCleanup = System.currentTimeMillis();
            // clear any expired entries
            Iterator<Map.Entry<String, InetUtils.TimedHost>> i = managedIps.entrySet().iterator();
            while (i.hasNext()) {
                InetUtils.TimedHost timedHost = i.next().getValue();
                if (timedHost.isExpired()) {
                    log.info("Removing bandwidth managed IP: {}", timedHost.host);
                    i.remove();
                }
            }
        }
    }

    /**
     * Whether the address was answered for a bandwidth-managed host and has not expired yet
     * (see recordManagedIps).
     */
    public boolean isBandwidthManaged(InetAddress address) {
        // Lookup uses the host address string. An expired entry that has not been pruned yet still
        // counts as not managed.
        InetUtils.TimedHost timedHost = managedIps.get(address.getHostAddress());
        return timedHost != null && !timedHost.isExpired();
    }

    /**
     * Appends to the given lists without clearing them. IPv6 addresses are kept only when the
     * type's address info reports IPv6, and other address kinds are dropped. getAddressInfo throws
     * for a type other than WIFI, CELLULAR or ROAMING.
     */
    public final void classifyAddresses(ConnectionType connType, List<InetAddress> inAddresses, List<Inet4Address> inet4Addresses, List<Inet6Address> inet6Addresses) {

        ConnectionAddresses connectionAddresses = getAddressInfo(connType);
        for (InetAddress address : inAddresses) {
            if ((address instanceof Inet4Address)) {
                inet4Addresses.add((Inet4Address) address);
            }

            if (address instanceof Inet6Address && connectionAddresses.hasIpv6()) {
                inet6Addresses.add((Inet6Address) address);
            }
        }
        log.warn("classifyAddresses: connectionType={}, v4={}, v6={}", connType, inet4Addresses, inet6Addresses);
    }

    @Override
    public void send(IpHeaderParser packetHeaderParser) {
        throw new RuntimeException("Not using sendToServer(packet) on dns manager");
    }

    public void registerConnectionType(ConnectionType type) {
        // Notification ids are ordinal + 100, which matches onResponseError, so this clears that
        // type's DNS error notification.
        if (vpnController != null)
            vpnController.cancelNotification(type.ordinal() + 100);
    }

    public void logDnsMap() {
        // Dumps the route table and query names only at debug level, the only level at which
        // queriesByRequestId is filled.
        if (log.isDebugEnabled()) {
            routeTable.logRoutes();
            synchronized (queriesByRequestId) {
                for (Map.Entry<Integer, List<String>> e : queriesByRequestId.entrySet()) {
                    log.debug("dnsMap: rid={}, queries={}", e.getKey(), Arrays.toString(e.getValue().toArray(new String[0])));
                }
            }
        }
    }

    /**
     * Returns the handler in handlers[serverIndex], creating it on first use for
     * inetAddresses[serverIndex] at the factory's port (getPriority). For example, serverIndex 1
     * with addresses [a, b] creates a handler to b. A handler that is neither running nor TCP is
     * connected and started after the lock is released, and the provider is connected too.
     */
    public final DohHandler getOrCreateHandler(InetSocketAddress fromAddress, int serverIndex, InetAddress[] inetAddresses, DohHandler[] handlers, DohHandlerFactory factory, ConnectionType connectionType) throws IOException {
        DohHandler handler = null;

        // synchronized so that only one handler is created per server index
        synchronized (inetAddresses) {
            handler = handlers[serverIndex];
            if (handler == null) {
                assertTrue(serverIndex < inetAddresses.length);
                InetSocketAddress toAddress = new InetSocketAddress(inetAddresses[serverIndex], factory.getPriority());
                // The response handler gets this manager and the handler row, so replies can be
                // matched to this connection type and its row.
                handler = factory.createHandler(fromAddress, toAddress, connectivity, connectionType, new DnsResponseHandler(DnsManager.this, connectionType, handlers));
                log.info("Creating new {} on {}, {} >> {}", handler.getClass().getSimpleName(), connectionType, fromAddress, toAddress);
                assertTrue(handlers[serverIndex] == null);
                handlers[serverIndex] = handler;
            }
        }

        if (!handler.isRunning() && !handler.isTcp()) {
            log.info("Starting {} on {}, {} >> {}, isDisabled={} isRunning={} isStarted={}",
                handler.getClass().getSimpleName(), handler.getConnectionType(),
                handler.getLocalAddress(), handler.getRemoteAddress(),
                handler.isTcp(),
                handler.isRunning(), handler.isClosing()
            );
            handler.connect();
            handler.start();
            if (this.dnsProvider != null)
                this.dnsProvider.connect();
        }
        return handler;
    }

    /**
     * Return the DnsAddresses for the connectionType
     */
    public final ConnectionAddresses getAddressInfo(ConnectionType connType) {
        // Null selects the active network type, and ROAMING shares the cellular cache. Each cache
        // entry is fetched once from the DnsHost and kept until stopHandlers clears it.
        if (connType == null)
            connType = network.getConnectionType();
        synchronized (typeLock) {
            if ((connType == CELLULAR) || (connType == ROAMING)) {
                if (cellularAddressInfo == null)
                    cellularAddressInfo = addressProvider.getValidAddress(true, connType);
                return cellularAddressInfo;
            } else if (connType == WIFI) {
                if (wifiAddressInfo == null)
                    wifiAddressInfo = addressProvider.getValidAddress(true, connType);
                return wifiAddressInfo;
            }
        }
        throw new IllegalArgumentException("Invalid connection type " + connType);
    }

    public final boolean isReaderAllowed(ConnectionType type, boolean showWarning) {
        // The bonding state is cached on first use and refreshed only by handleConnected.
        if (bondingCached == null)
            bondingCached = connectivity.isConnected();

        // A reader for the active network type is always allowed; one for the other type only
        // while bonding is on.
        if (network.getConnectionType() != type && !bondingCached) {
            if (showWarning)
                log.warn("startReader: skip {} reader, activeNetwork={} bonding={}", type, network.getConnectionType(), bondingCached);
            return false;
        }
        return true;
    }

    /**
     * Keeps exactly count addresses, padding with the first address. With count 2: [a] gives [a,
     * a], [a, b, c] gives [a, b], and an empty list stays empty. Padding gives every serverIndex
     * below count an address whenever at least one exists.
     */
    public final <Address extends InetAddress> List<Address> limitAddresses(int count, List<Address> addresses) {
        List<Address> restricted = new ArrayList<>();
        if (addresses.size() > 0) {
            if (addresses.size() > count)
                log.info("Ignoring addrs beyond {}: {}", count, addresses);

            for (int i = 0; i < count; i++) {
                if (i < addresses.size())
                    restricted.add(addresses.get(i));
                else restricted.add(addresses.get(0));
            }
        }
        return restricted;
    }

    public void onResponseError(ConnectionType type, int rcode) {
        // Only the first response error other than NOERROR or NXDOMAIN shows a notification, whose
        // id (ordinal + 100) registerConnectionType cancels.
        if (!errorNotified && rcode != Rcode.NOERROR && rcode != Rcode.NXDOMAIN) {
            errorNotified = true;
            log.warn("Show notification for error: {}", rcode);
            if (vpnController != null) {
                vpnController.showNotification(type.ordinal() + 100,
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifBlockDnsError.name()),
                    String.format("DNS response: %s/%d", Rcode.string(rcode), rcode),
                    true, true
                );
            }
        }

        // Every call increments the error count and forces a status update, NOERROR and NXDOMAIN
        // included.
        errorCount++;
        reportStatus(true);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        throw new RuntimeException("Not using getDestinationAddress() on dns manager");
    }

    public void restartHandler(DohHandler handler, int maxUnansweredQueryCount) throws IOException {
        log.warn("Too many unanswered DNS, restarting: {} {}", handler.getConnectionType(), handler);
        // Escalates only after the handler has been recreated the configured number of times and
        // no handler in any of the four tables still serves a current address with fewer than
        // maxUnansweredQueryCount unanswered requests. The && chain stops at the first false test.
        if (handler.getErrorCount() >= MoboConfigInstance.get().getGlobal().getVpn().getMaxDnsReaderRecreates()
            && noStaleHandlers(maxUnansweredQueryCount, explicitHandlers4, explicitIpv4)
                && noStaleHandlers(maxUnansweredQueryCount, explicitHandlers6, explicitIpv6)
                && noStaleHandlers(maxUnansweredQueryCount, defaultHandlers4, networkIpv4)
                && noStaleHandlers(maxUnansweredQueryCount, defaultHandlers6, networkIpv6)
        ) {
            log.warn("onMaxUnansweredRequests: restart VPN Recreated {} times", handler.getErrorCount());
            // The connectivity check is skipped when the handler's type is not the active network;
            // a CELLULAR handler also accepts ROAMING as active.
            if (handler.getConnectionType() == WIFI && network.getConnectionType() != WIFI) {
                log.warn("Not restarting because no connection");
            } else if (handler.getConnectionType() == CELLULAR && network.getConnectionType() != CELLULAR && network.getConnectionType() != ConnectionType.ROAMING) {
                log.warn("Not restarting because no connection");
            } else {
                // getAndSet starts at most one connectivity check per type while the flag is set;
                // the result goes to ReaderRestartCallback.
                if (!restartInProgress[handler.getConnectionType().ordinal()].getAndSet(true)) {
                    WifiBondingConfig wifiBonding = MoboConfigInstance.get().getGlobal().getWifiBonding();
                    InetUtils.checkConnectivity(wifiBonding.getConnectionTestAddress(), wifiBonding.getConnectionTestPort(),
                        wifiBonding.getConnectionTestTimeoutMS(), new DnsSocketFactory(this, protector), new ReaderRestartCallback(this, handler.getConnectionType()));
                }
            }
        } else {
            // Lighter recovery: suspend the running handler and reset its counter, so the next
            // checkHandler counts from zero. The incremented error count moves it toward the
            // escalation threshold above.
            log.info("onMaxUnansweredRequests: Reconnect DNS");
            if (handler.isRunning()) {
                try {
                    handler.setSuspended(true);
                } catch (UdpReader.UdpBindException e) {
                    // Won't get this from setSuspended(true)
                    log.error("Unexpected exception, ignoring", e);
                }
            }

            handler.incrementErrorCount();
            handler.resetRequestCount();
        }
    }

    public final void onAddressesChanged(String caller, ConnectionType connectionType, List<InetAddress> inetAddresses) {

        // A type that is no longer supported has all its handlers and address rows torn down.
        if (!connectivity.isSupported(connectionType)) {
            log.warn("Lost {}, stopping readers", connectionType);
            stopHandlers(connectionType);

        } else {
            // The addresses connectivity currently resolves for this type are the reference that
            // the incoming list is checked against.
            List<InetAddress> liveServers = connectivity.resolveAddresses(connectionType);

            List<Inet4Address> incomingIpv4 = new ArrayList<>();
            List<Inet4Address> liveIpv4 = new ArrayList<>();
            List<Inet6Address> incomingIpv6 = new ArrayList<>();
            List<Inet6Address> liveIpv6 = new ArrayList<>();

            classifyAddresses(connectionType, inetAddresses, incomingIpv4, incomingIpv6);
            classifyAddresses(connectionType, liveServers, liveIpv4, liveIpv6);

            boolean addrsChanged;
            AddressComparator comparator4 = new AddressComparator();
            Collections.sort(incomingIpv4, comparator4);
            Collections.sort(liveIpv4, comparator4);
            // Sorting both lists makes the comparison ignore order. IPv6 lists are compared only
            // when the IPv4 lists match.
            addrsChanged = !incomingIpv4.equals(liveIpv4);
            if (!addrsChanged) {
                AddressComparator comparator6 = new AddressComparator();
                Collections.sort(incomingIpv6, comparator6);
                Collections.sort(liveIpv6, comparator6);
                addrsChanged = !incomingIpv6.equals(liveIpv6);
            }

            // A mismatch on the active type restarts the DnsHost; on the other type the incoming
            // addresses are applied directly.
            if (addrsChanged) {
                if (connectionType == network.getConnectionType()) {
                    addressProvider.restart("DNS: " + connectionType + " addresses mismatch: live: " + liveServers + " incoming: " + inetAddresses);
                } else {
                    handleConnected(connectionType, inetAddresses);
                }
            } else if (networkIpv4[connectionType.ordinal()].length == 0 && networkIpv6[connectionType.ordinal()].length == 0) {
                // No stored servers yet: the DnsHost is restarted only if the active type got an
                // empty list, the provider is connected and safe DNS is off. Any other case stores
                // the incoming addresses.
                if (connectionType == network.getConnectionType() && inetAddresses.isEmpty() && providerLookup.isConnected() && !settings.getBoolean(PrefKey.DNS_USE_SAFE_DNS)) {
                    addressProvider.restart("No DNS for active network " + connectionType, false);
                } else {
                    handleConnected(connectionType, inetAddresses);
                }
            } else {
                // Addresses agree and servers are already stored, so the update is a duplicate and
                // is ignored.
                log.warn("DNS: Dropping {} for {}, incoming: {}, live: {}", caller, connectionType, inetAddresses, liveServers);
            }
        }
    }

    public void updateExplicitDns(ConnectionType connectionType, List<InetAddress> dnsAddrs) {
        // Non-empty input replaces the explicit rows (kept or padded to two per family) and starts
        // explicit handlers; empty input only clears the rows. Either way status is reported
        // immediately.
        if (dnsAddrs.size() > 0) {
            List<Inet4Address> dnsAddrsIpv4 = new ArrayList<>();
            List<Inet6Address> dnsAddrsIpv6 = new ArrayList<>();
            classifyAddresses(connectionType, dnsAddrs, dnsAddrsIpv4, dnsAddrsIpv6);

            synchronized (explicitIpv4) {
                explicitIpv4[connectionType.ordinal()] = limitAddresses(primaryIpv4Servers.size(), dnsAddrsIpv4).toArray(new Inet4Address[0]);
            }

            synchronized (explicitIpv6) {
                explicitIpv6[connectionType.ordinal()] = limitAddresses(primaryIpv6Servers.size(), dnsAddrsIpv6).toArray(new Inet6Address[0]);
            }

            log.warn("Explicit DNS updated: {} {} {}", connectionType, explicitIpv4[connectionType.ordinal()], explicitIpv6[connectionType.ordinal()]);

            // One VPN-side source address per address family the type supports; each uses a fresh
            // port from vpnPortCounter.
            HashSet<InetSocketAddress> vpnSourceAddresses = new HashSet<>();

            ConnectionAddresses addressInfo = getAddressInfo(connectionType);
            if (addressInfo.hasIpv4()) {
                InetSocketAddress dnsSourceAddress = null;
                try {
                    dnsSourceAddress = new InetSocketAddress(InetUtils.parseIpAddress("10.8.0.1", InetUtils.IpVersion.IPv4), vpnPortCounter.incrementAndGet());
                    vpnSourceAddresses.add(dnsSourceAddress);
                } catch (SilentException e) {
                    assertWithMessage(false, "Must use valid VPN address");
                }
            }

            if (addressInfo.hasIpv6()) {
                InetSocketAddress dnsSourceAddress = null;
                try {
                    dnsSourceAddress = new InetSocketAddress(InetUtils.parseIpAddress("fd12:3456:789a:1::1", InetUtils.IpVersion.IPv6), vpnPortCounter.incrementAndGet());
                    vpnSourceAddresses.add(dnsSourceAddress);
                } catch (SilentException e) {
                    assertWithMessage(false, "Must use valid VPN address");
                }
            }

            int connTypeOrdinal = connectionType.ordinal();
            // Each source address starts handlers only in the table of its own family, while that
            // table is locked as during the row update above.
            for (InetSocketAddress dnsSourceAddress : vpnSourceAddresses) {
                if (dnsSourceAddress.getAddress() instanceof Inet4Address) {
                    synchronized (explicitIpv4) {
                        startHandlers(connectionType, explicitIpv4[connTypeOrdinal], dnsSourceAddress, explicitHandlers4[connTypeOrdinal], explicitFactory);
                    }
                } else if (dnsSourceAddress.getAddress() instanceof Inet6Address) {
                    synchronized (explicitIpv6) {
                        startHandlers(connectionType, explicitIpv6[connTypeOrdinal], dnsSourceAddress, explicitHandlers6[connTypeOrdinal], explicitFactory);
                    }
                } else assertWithMessage(false, "Invalid fromAddress: " + dnsSourceAddress);
            }
        } else {
            synchronized (explicitIpv4) {
                explicitIpv4[connectionType.ordinal()] = new Inet4Address[0];
            }
            synchronized (explicitIpv6) {
                explicitIpv6[connectionType.ordinal()] = new Inet6Address[0];
            }

            log.warn("Explicit DNS cleared for {}", connectionType);
        }

        reportStatus(true);
    }

    public void refreshExplicitDns(ConnectionType aType, boolean startReadersIfUnavailable) {
        // Does nothing unless safe DNS or explicit DNS is enabled in preferences.
        if (!settings.getBoolean(PrefKey.DNS_USE_SAFE_DNS) && !settings.getBoolean(PrefKey.DNS_EXPLICIT))
            return;

        if (!providerAvailable) {
            log.debug("Not refreshing explicit DNS for {}, provider is unavailable", aType);
            return;
        }

        // On-net detection suppresses explicit DNS, and sendQuery ignores explicit rows while
        // on-net as well.
        if (onNetDetector.isOnNet()) {
            log.debug("Not refreshing explicit DNS for {}, on-net TRUE", aType);
            return;
        }

        // Proceeds when both explicit rows are empty. Otherwise it proceeds only for a forced
        // refresh at least one second after the last one. For example, a forced refresh 500 ms
        // after the previous one is skipped, while one after 1500 ms runs.
        if (!(explicitIpv4[aType.ordinal()].length == 0 && explicitIpv6[aType.ordinal()].length == 0) &&
            (!startReadersIfUnavailable || (System.currentTimeMillis() - lastRefreshTime < 1000))
        ) {
            log.debug("Not refreshing explicit DNS for {}: ip4={} ip6={}", aType, explicitIpv4[aType.ordinal()], explicitIpv6[aType.ordinal()]);
            return;
        }

        lastRefreshTime = System.currentTimeMillis();
        log.warn("Refreshing explicit DNS for {}: currently ip4={} ip6={}", aType, explicitIpv4[aType.ordinal()], explicitIpv6[aType.ordinal()]);
        // The lookup runs as a scheduled task with zero delay, off the calling thread, because it
        // resolves host names.
        TaskScheduler.INSTANCE.scheduleTask(new Runnable() {
            @Override
            public void run() {
                refreshStarted = true;
                List<String> explicitDns;
                try {
                    HttpConnection explicitDnsProvider = providerLookup.getActiveAccount();
                    if (explicitDnsProvider instanceof AbstractHttpConnection) {
                        // Only an AbstractHttpConnection provider can supply the address list; any
                        // other provider throws to reach the preference fallback.
                        explicitDns = (List<String>) ((AbstractHttpConnection) explicitDnsProvider).fetchHeaders().func(null);
                    } else {
                        throw new WrappedException("Not using custom explicit addresses");
                    }
                } catch (WrappedException e) {
                    // Falls back to the four saved primary and secondary addresses. The
                    // LinkedHashSet drops duplicates and keeps their order.
                    Set<String> explicitDnsSet = new LinkedHashSet<>();
                    explicitDnsSet.add(settings.getString(PrefKey.DNS_PRIMARY_DNS_IP));
                    explicitDnsSet.add(settings.getString(PrefKey.DNS_PRIMARY_DNS_IP6));
                    explicitDnsSet.add(settings.getString(PrefKey.DNS_SECONDARY_DNS_IP));
                    explicitDnsSet.add(settings.getString(PrefKey.DNS_SECONDARY_DNS_IP6));
                    explicitDns = new LinkedList<>(explicitDnsSet);
                }

                List<InetAddress> dnsAddrs = new LinkedList<>();
                // Each entry is resolved separately with getAllByName; blank entries and failures
                // are logged and skipped, so one bad entry does not drop the others.
                for (String dnsAddr : explicitDns) {
                    try {
                        if (dnsAddr != null && !dnsAddr.isEmpty()) {
                            log.info("Explicit DNS lookup on {}: {}", aType, dnsAddr);
                            Collections.addAll(dnsAddrs, InetAddress.getAllByName(dnsAddr));
                        } else
                            log.error("Skipping DNS_PRIMARY_DNS_IP, value={}", dnsAddr);
                    } catch (Exception e) {
                        // make sure one bad dns server doesn't ruin everything
                        log.error("Invalid dns server, ignoring: {}, {}", dnsAddr, e.getMessage());
                    }
                }
                // An empty result clears the explicit rows for this type instead of starting
                // handlers.
                updateExplicitDns(aType, dnsAddrs);
            }
        }, 0, 0);
    }

    @Override
    public boolean start() {
        // Three parts are wired into the heartbeat: an idle test, a target provider and a listener
        // that forwards each heartbeat query as a normal UDP query.
        heartbeat.start(
            new Transform() { // idle check
                // Read from configuration once, when the idle test is created.
                public long idleThresholdMs = MoboConfigInstance.get().getGlobal().getWifiBonding().getDnsHeartbeatConfig().getDnsIdleThresholdMS();

                @Override
                public Object func(Object input) {
                    // The test is true only while both WIFI and CELLULAR are supported and no WIFI
                    // query was sent within the threshold.
                    return connectivity.isSupported(CELLULAR) && connectivity.isSupported(WIFI) &&
                        System.currentTimeMillis() - lastWifiQuery > idleThresholdMs;
                }
            },
            new Transform() { // get heartbeat source/destination combos
                @Override
                public Object func(Object input) {
                    // Returns null when WIFI is unsupported. Otherwise both elements hold the same
                    // port-53 target: the first IPv4 server if row 0 has network IPv4 servers,
                    // else the first IPv6 server.
                    InetSocketAddress[] addrs = null;
                    if (connectivity.isSupported(WIFI)) {
                        addrs = new InetSocketAddress[2];
                        if (networkIpv4[0].length > 0) {
                            addrs[0] = new InetSocketAddress(primaryIpv4Servers.get(0), 53);
                            addrs[1] = addrs[0];
                        } else {
                            addrs[0] = new InetSocketAddress(primaryIpv6Servers.get(0), 53);
                            addrs[1] = addrs[0];
                        }
                    } else {
                        log.warn("Skipping test, wifi not enabled");
                    }
                    return addrs;
                }
            },
            new DnsHeartbeat.DnsHeartbeatListener() {
                @Override
                public void onQuery(InetSocketAddress primary, InetSocketAddress secondary, IpHeaderParser query) throws IOException {
                    forwardQuery(primary, secondary, query, false);
                }
            }
        );
        return true;
    }

    @Override
    public void stop() {
        // Every step is inside one try block, so a failure is logged, stop does not throw, and the
        // remaining steps are skipped.
        try {
            if (dnsProvider != null)
                dnsProvider.removeListener(this);
            // The controller's addObserver is its removal of a listener (see NetworkBondingManager).
            connectivity.addObserver(this);

            // Both types are torn down, which stops their handlers and empties their address rows.
            stopHandlers(WIFI);
            stopHandlers(CELLULAR);
            logDnsMap();
            synchronized (queriesByRequestId) {
                queriesByRequestId.clear();
            }
            heartbeat.stop();
        } catch (Exception e) {
            log.error("Unexpected error", e);
        }
    }

    public final void sendViaHandler(IpHeaderParser packetHeaderParser, InetSocketAddress fromAddress,
                                int serverIndex,
                                ConnectionType connectionType, DohHandler[] handlers,
                                InetAddress[] addresses, DohHandlerFactory dnsFactory,
                                PendingQueries.PendingQuery query) throws IOException {
        // get, and maybe create, the DohHandler for this packet.
        DohHandler dnsHandler = getOrCreateHandler(fromAddress, serverIndex, addresses, handlers, dnsFactory, connectionType);
        try {
            checkHandler(dnsHandler, query);
            // The test preference drops WIFI queries after checkHandler has counted them, so the
            // unanswered-request recovery path can be exercised.
            if (connectionType == WIFI && settings.getBoolean(PrefKey.SIMULATE_UNRESPONSIVE_WIFI_DNS)) {
                log.warn("force WIFI DNS failure. ");
                return;
            }
            dnsHandler.send(packetHeaderParser);
        } catch (WrappedException e) {
            log.debug("Reader not allowed: {}", e.getMessage());
        }
    }

    public final void sendQuery(IpHeaderParser packetHeaderParser, InetSocketAddress fromAddress, int serverIndex,
                           ConnectionType aConnType, DohHandler[][] defaultDnsHandlers, DohHandler[][] dnsHandlers,
                           InetAddress[][] defaultAddrs, InetAddress[][] addrs,
                           PendingQueries.PendingQuery query) throws IOException {
        // Reports how long since the first WIFI and CELLULAR sends, on every query, to
        // connectivity.recordTime.
        if (lastWifiSent > 0) {
            long now = System.currentTimeMillis();
            log.debug("DNS: lastWifiSent={} waiting={}", lastWifiSent, now - lastWifiSent);
            connectivity.recordTime(WIFI, now - lastWifiSent);
        }
        if (lastCellSent > 0) {
            long now = System.currentTimeMillis();
            log.debug("DNS: lastCellSent={} waiting={}", lastCellSent, now - lastCellSent);
            connectivity.recordTime(CELLULAR, now - lastCellSent);
        }

        long now = System.currentTimeMillis();
        // Route cleanup runs at most every cleanupIntervalMs (60 s) and is triggered by query
        // traffic.
        if (now > nextCleanupTime) {
            nextCleanupTime = now + cleanupIntervalMs;
            // drop routes that have waited more than 10 seconds for an answer
            routeTable.cleanup(10000L);
        }

        DohHandler[] handlers = defaultDnsHandlers[aConnType.ordinal()];
        InetAddress[] ipAddresses = defaultAddrs[aConnType.ordinal()];
        DohHandlerFactory dnsFactory = defaultFactory;

        // always keep trying to refresh explicit DNS if the user has enabled it.
        refreshExplicitDns(aConnType, false);

        boolean explicitActive;
        synchronized (addrs) {
            // Explicit servers are used only if this type has some, the tunnel reports discovery
            // and the device is not on-net.
            explicitActive = addrs[aConnType.ordinal()].length > 0 && packetTunnel.isDiscovered() && !onNetDetector.isOnNet();
            if (explicitActive) {
                handlers = dnsHandlers[aConnType.ordinal()];
                ipAddresses = addrs[aConnType.ordinal()];
                dnsFactory = explicitFactory;
            }
        }

        boolean defaultOnly = false;
        if (explicitActive) {
            // Checked only while explicit DNS is active and the provider is connected; a host the
            // provider verifies forces the query to default DNS only.
            if (handlers != null && dnsProvider != null && dnsProvider.isConnected()) {
                String[] queries = parseQuestions(packetHeaderParser, null);

                for (String host : queries) {
                    if (dnsProvider.verify(host)) {
                        log.warn("DNS: query {} to default DNS only", host);
                        defaultOnly = true;
                        break;
                    }
                }
            }
        }

        // Decides whether the default handlers also get the query. For example, with explicit
        // active and the explicit slot still null, the query goes to the explicit handler, which
        // is created here, and also to the default one. With explicit inactive, only the default
        // handler receives it.
        boolean networkAllowed = defaultOnly ||
            (explicitActive && (handlers[serverIndex] == null || !handlers[serverIndex].isActive()));

        if (!defaultOnly) {
            log.debug("ConnectionType={} Index={} explicit={}/{} dnsAddrs={}", aConnType, serverIndex,
                explicitActive, explicitActive ? (handlers[serverIndex] != null && handlers[serverIndex].isActive()) : "off", ipAddresses);
            sendViaHandler(packetHeaderParser, fromAddress, serverIndex, aConnType, handlers, ipAddresses, dnsFactory, query);
        }

        if (networkAllowed) {
            // A default-only query is sent on the active network type alone; on the other type it
            // is not sent at all.
            if (!defaultOnly || aConnType == network.getConnectionType()) {
                log.warn("First DNS request on explicit handler {}, also sending to default DNS", aConnType);
                sendViaHandler(packetHeaderParser, fromAddress, serverIndex, aConnType, defaultDnsHandlers[aConnType.ordinal()], defaultAddrs[aConnType.ordinal()], defaultFactory, query);
            } else {
                log.warn("DNS: default DNS only query, not sending to {}", aConnType);
            }
        }
    }

    @Override
    public void onConnected(ConnectionType connectionType) {
    }

    @Override
    public void onConnectionFailed(ConnectionType connectionType) {
        // The current network servers are fed back as the incoming list, deduplicated, so
        // onAddressesChanged either stops the type or checks those servers against live ones.
        Set<InetAddress> fakeInetAddresses = new HashSet<>();
        fakeInetAddresses.addAll(Arrays.asList(networkIpv4[connectionType.ordinal()]));
        fakeInetAddresses.addAll(Arrays.asList(networkIpv6[connectionType.ordinal()]));
        onAddressesChanged("onDisconnected", connectionType, new ArrayList<>(fakeInetAddresses));
    }

    /**
     * Forwards a DNS query packet to the DNS servers of each active connection type.
     */
    public void forwardQuery(InetSocketAddress fromAddress, InetSocketAddress toAddress, IpHeaderParser packetHeaderParser, final boolean tcpMode) throws IOException {
        // Rewrites the query id first and drops packets that cannot be parsed. It then maps the
        // destination to a serverIndex and sends each packet from the tunnel over every selected
        // connection type. It tries the same address family first and the other family's network
        // servers second.
        connectivity.setSecure(tcpMode);

        PendingQueries.PendingQuery query;
        try {
            query = registerRoute(fromAddress, toAddress, packetHeaderParser, tcpMode);
        } catch (SilentException e) {
            log.error("DNS: dropping bad DNS query {}", e.getMessage());
            return;
        }

        // determine serverIndex from toAddress
        int serverIndex;
        // Matching is by exact address string. A destination equal to the second entry of
        // primaryIpv4Servers gives serverIndex 1; an unlisted destination falls back to 0.
        String targetAddress = toAddress.getAddress().getHostAddress();
        boolean is6 = toAddress.getAddress() instanceof Inet6Address;
        if (is6) {
            serverIndex = -1;
            for (int i = 0; i < primaryIpv6Servers.size(); i++) {
                if (primaryIpv6Servers.get(i).equals(targetAddress)) {
                    serverIndex = i;
                    break;
                }
            }

            if (serverIndex == -1) {
                log.warn("Unknown dns address {}, using primary", toAddress);
                serverIndex = 0;
            }
        } else {
            serverIndex = -1;
            for (int i = 0; i < primaryIpv4Servers.size(); i++) {
                if (primaryIpv4Servers.get(i).equals(targetAddress)) {
                    serverIndex = i;
                    break;
                }
            }

            if (serverIndex == -1) {
                log.warn("Unknown dns address {}, using primary", toAddress);
                serverIndex = 0;
            }
        }

        // log the queries
        if (log.isDebugEnabled()) {
            log.debug("DNS: originalRequest {}", Arrays.toString(parseQuestions(packetHeaderParser, null)));
        }

        // The tunnel may turn one query into several packets, and each of them is sent.
        IpHeaderParser[] packets = packetTunnel.onBeforeSendDns(packetHeaderParser);
        List<ConnectionType> types = connectivity.isConnected() ? wifiAndCellTypes : (network.getConnectionType() == WIFI) ? wifiTypes : cellularTypes;
        for (ConnectionType connType : types) {
            if (connType == WIFI) {
                // The send time is stamped on the query before each type's sends, and the WIFI
                // time also feeds the heartbeat idle test.
                query.lastReplyTime = System.currentTimeMillis();
                lastWifiQuery = query.lastReplyTime;
                if (lastWifiSent == 0)
                    lastWifiSent = query.lastReplyTime;
            } else if (connType == CELLULAR) {
                query.createdTime = System.currentTimeMillis();
                if (lastCellSent == 0)
                    lastCellSent = query.createdTime;
            } else {
                throw new IllegalStateException("Unexpected connection type: " + connType);
            }

            // Picks one of four HandlerAddresses views by address family and by whether the
            // explicit row for this type has a slot at serverIndex; the view supplies the explicit
            // tables for sendQuery.
            HandlerAddresses explicitSource = is6
                ? (serverIndex < explicitIpv6[connType.ordinal()].length ? new PrimaryNetworkView(this) : new HandlerTableView(this))
                : (serverIndex < explicitIpv4[connType.ordinal()].length ? new SecondaryNetworkView(this) : new FallbackNetworkView(this));

            boolean ok = false;
            try {
                for (IpHeaderParser p2 : packets) {
                    try {
                        if (is6) {
                            // An IPv6 query falls back to the IPv4 network servers when the IPv6
                            // row has no slot at serverIndex. With neither, the packet is skipped.
                            if (serverIndex < networkIpv6[connType.ordinal()].length) {
                                sendQuery(p2, fromAddress, serverIndex, connType, defaultHandlers6, explicitSource.getHandlers(), networkIpv6, explicitSource.getAddresses(), query);
                            } else if (serverIndex < networkIpv4[connType.ordinal()].length) {
                                sendQuery(p2, fromAddress, serverIndex, connType, defaultHandlers4, explicitSource.getHandlers(), networkIpv4, explicitSource.getAddresses(), query);
                            } else {
                                continue;
                            }
                        } else {
                            if (serverIndex < networkIpv4[connType.ordinal()].length) {
                                sendQuery(p2, fromAddress, serverIndex, connType, defaultHandlers4, explicitSource.getHandlers(), networkIpv4, explicitSource.getAddresses(), query);
                            } else if (serverIndex < networkIpv6[connType.ordinal()].length) {
                                sendQuery(p2, fromAddress, serverIndex, connType, defaultHandlers6, explicitSource.getHandlers(), networkIpv6, explicitSource.getAddresses(), query);
                            } else {
                                continue;
                            }
                        }
                        // Set once any packet is sent. A failure on one packet is logged and the
                        // next packet is still tried.
                        ok = true;
                    } catch (IOException | RuntimeException e) {
                        log.error("DNS: error sending, skipping serveridx={}: {}", serverIndex, e);
                    }
                }
            } finally {
                if (!ok)
                    log.error("Can't send DNS packet: type={} is6={} index={} net4={} net6={} ex4={} ex6={}", connType, is6, serverIndex, networkIpv4[connType.ordinal()], networkIpv6[connType.ordinal()], explicitIpv4[connType.ordinal()], explicitIpv6[connType.ordinal()]);
            }
        }
    }

    /**
     * Stores up to two network servers per family (padded by limitAddresses) for the type, then
     * forces an explicit refresh. That refresh runs if the explicit rows are empty or the last
     * refresh was over a second ago.
     */
    public final void handleConnected(ConnectionType connectionType, List<InetAddress> inetAddresses) {
        log.warn("onConnected: connectionType=" + connectionType + " dnsAddresses=" + Arrays.toString(inetAddresses.toArray(new InetAddress[0])));
        // Refreshes the cached bonding state that isReaderAllowed uses.
        bondingCached = connectivity.isConnected();

        List<Inet4Address> inet4Addresses = new ArrayList<>();
        List<Inet6Address> inet6Addresses = new ArrayList<>();
        classifyAddresses(connectionType, inetAddresses, inet4Addresses, inet6Addresses);
        networkIpv4[connectionType.ordinal()] = limitAddresses(primaryIpv4Servers.size(), inet4Addresses).toArray(new Inet4Address[0]);
        networkIpv6[connectionType.ordinal()] = limitAddresses(primaryIpv6Servers.size(), inet6Addresses).toArray(new Inet6Address[0]);
        refreshExplicitDns(connectionType, true);
    }

    public final void startHandlers(ConnectionType connectionType, InetAddress[] inetAddresses, InetSocketAddress fromAddress, DohHandler[] dnsHandlers, DohHandlerFactory dnsFactory) {

        // Handlers are started only if the table, factory and addresses are all present and
        // non-empty and this type's readers are allowed. Otherwise the call is only logged.
        boolean allowed = isReaderAllowed(connectionType, false);

        if (dnsHandlers != null && dnsHandlers.length != 0 &&
            dnsFactory != null &&
            inetAddresses != null && inetAddresses.length != 0 &&
            allowed) {
            for (int serverIndex = 0; serverIndex < inetAddresses.length; serverIndex++) {

                if (inetAddresses[serverIndex] == null) {
                    log.warn("startDNSHandlers skipping, serverIndex={} address=null, inetAddresses={} connectionType={}",
                        serverIndex, inetAddresses, connectionType);
                    continue;
                }

                try {
                    // An I/O failure on one slot is logged and the remaining slots are still
                    // started.
                    getOrCreateHandler(fromAddress, serverIndex, inetAddresses, dnsHandlers, dnsFactory, connectionType);
                } catch (IOException e) {
                    log.error("startDNSHandlers, failed to get/start dnsHandler - message={}", e.getMessage());
                }
            }
        } else {
            log.warn("startDNSHandlers skipping, connectionType={} from={} dnsHandlers={} dnsFactory={} inetAddresses={} isReaderAllowed={}",
                connectionType, fromAddress,
                dnsHandlers,
                dnsFactory,
                inetAddresses, allowed
            );
        }
    }

    public final void stopHandlers(ConnectionType connectionType) {
        log.warn("DNS: stopHandler: connType: {} addrs: {}/{}", connectionType, networkIpv4[connectionType.ordinal()], networkIpv6[connectionType.ordinal()]);
        // The provider's open() is called before the handlers of the type are stopped.
        if (dnsProvider != null) {
            dnsProvider.open();
        }

        // Each of the type's four handler rows is locked while its handlers are stopped and its
        // slots cleared.
        for (DohHandler[] someHandler : Arrays.asList(explicitHandlers4[connectionType.ordinal()], explicitHandlers6[connectionType.ordinal()], defaultHandlers4[connectionType.ordinal()], defaultHandlers6[connectionType.ordinal()])) {
            synchronized (someHandler) {
                for (DohHandler handler : someHandler) {
                    if (handler != null) {
                        log.warn("Stopping {} {}: server={}, unanswered={} lastsent2svr={}/{}",
                            connectionType, handler.getClass().getSimpleName(), handler.getRemoteAddress(), handler.getRequestCount(), handler.getStartTime(),
                            (connectionType == WIFI) ? lastWifiQuery : ""
                        );

                        handler.stop();
                    }
                }
                // Null slots make getOrCreateHandler create new handlers the next time the type
                // gets servers.
                Arrays.fill(someHandler, null);
            }
        }

        // Emptied rows send sendQuery back to the default path and make onAddressesChanged treat
        // the next addresses as new.
        networkIpv4[connectionType.ordinal()] = new Inet4Address[0];
        explicitIpv4[connectionType.ordinal()] = new Inet4Address[0];
        networkIpv6[connectionType.ordinal()] = new Inet6Address[0];
        explicitIpv6[connectionType.ordinal()] = new Inet6Address[0];

        synchronized (typeLock) {
            // Clearing the cache makes the next getAddressInfo ask the DnsHost again, and with it
            // whether IPv6 is reported.
            if (connectionType == CELLULAR)
                cellularAddressInfo = null;
            else if (connectionType == WIFI)
                wifiAddressInfo = null;
        }

        logDnsMap();
    }

    /**
     * Registers the route of the query, rewrites its query id and records the queried domains.
     */
    public PendingQueries.PendingQuery registerRoute(InetSocketAddress fromAddress, InetSocketAddress toAddress, IpHeaderParser packetHeaderParser, boolean tcpMode) throws SilentException {
        // Any runtime error while reading or rewriting the packet becomes a SilentException, which
        // forwardQuery catches and then drops the query.
        try {
            int queryId = PendingQueries.readQueryId(packetHeaderParser);
            // The packet is stored with the route only when a provider exists.
            PendingQueries.PendingQuery query = routeTable.register(queryId, fromAddress, toAddress, tcpMode, dnsProvider != null ? packetHeaderParser : null);

            // replace the original query id in the DNS header.
            int newQueryId = query.queryId;
            int dnsHeaderStart = packetHeaderParser.headerLength + 8; // after the 8-byte UDP header
            // The DNS id is the first two bytes of the DNS header. For a 20-byte IP header it is
            // written at offset 28; the absolute putShort leaves the buffer position unchanged.
            packetHeaderParser.buffer.putShort(dnsHeaderStart, (short) newQueryId);

            boolean[] isFirstAnswered = new boolean[] { false };
            String[] queries = parseQuestions(packetHeaderParser, isFirstAnswered);
            if (queries.length > 0) {
                // The parse flag for the first question becomes the query's answered state, and
                // checkHandler does not count answered queries as unanswered.
                query.answered = isFirstAnswered[0];
                if (log.isDebugEnabled()) {
                    synchronized (queriesByRequestId) {
                        queriesByRequestId.put(query.queryId, Arrays.asList(queries));
                    }
                }

                // Labels stay null unless the tracker is connected, and become
                // ProxyControlBase.UNKNOWN if building the proxy chain fails.
                String[] connLabels = new String[]{null, null};
                if (network.getTracker().isConnected()) {
                    try {
                        // 17 = UDP protocol number
                        connLabels = network.getTracker().buildProxyChain(17, fromAddress, toAddress);
                    } catch (WrappedException ignore) {
                        connLabels = ProxyControlBase.UNKNOWN;
                    }
                }

                for (String domain : queries) {
                    log.info("DNS: stat {}", domain);
                    // One statistics entry per queried domain, recorded under the active network
                    // type and protocol.
                    statsReporter.updateConnection(connLabels[0], connLabels[1], domain, "DNS", network.getConnectionType(), network.getProtocol(), true);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("DNS: lid={} rid={} {} >> {} queries={}",
                    query.routeId, query.queryId, fromAddress, toAddress,
                    queries.length > 0 ? Arrays.toString(queries) : "not parsed"
                );
            }

            return query;

        } catch (RuntimeException e) {
            log.warn("Bad buffer: {}", e.getMessage());
            throw new SilentException("Bad DNS packet");
        }
    }

    @Override
    public int getCount() {
        // This object does not count connections of its own, so it reports 0 here and for its last
        // activity.
        return 0;
    }

    @Override
    public int getLocalPort() {
        // IP protocol number for UDP
        return 17;
    }

    @Override
    public long getLastActivity() {
        return 0;
    }

    /**
     * Selects the handlers and server addresses used for explicit DNS.
     */
    public interface HandlerAddresses {
        /**
         * Handler table that forwardQuery passes to sendQuery as the explicit handlers, indexed by
         * connection type ordinal and then serverIndex.
         */
        DohHandler[][] getHandlers();

        /**
         * Server addresses that match getHandlers, indexed the same way. sendQuery locks this
         * table while reading a row.
         */
        InetAddress[][] getAddresses();
    }
}
