/*
 * Forwards one client request or CONNECT tunnel to a server or proxy over a non-blocking
 * SocketChannel driven by a selector. open() resets the reusable handler for a new exchange, and
 * register() works out the target address and chooses between the DCP, the authorized proxy
 * reached through the callbacks, or the direct server. register() then reuses a live channel or
 * calls connectTo. onReadable is the selector callback: it finishes pending connects and moves
 * bytes between the upstream and downstream buffers, in plain form or through an SslClient,
 * parsing responses and turning failures into retries or a fallback to the original server. Byte
 * counters filled by recordBytesIn and recordBytesOut are reported by updateStats2, and
 * getSelectionKey recycles the handler; the next exchange must call open before register.
 */
package app.cache.forwarding;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NonSecureDCPRetryPromptConfig;
import com.velledex.common.config.ProxyConfig;

import app.prefs.Diagnostics;

import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ServerRegion;
import app.cache.error.CodedDetailException;
import app.cache.error.CodedException;
import app.cache.error.TimeoutException2;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.net.socket.SocketHandle;
import app.net.api.HttpConnection;
import app.net.callbacks.DefaultFactory;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpMessage;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.net.callbacks.ResponseCallback;
import net.jalvovia.util.SslClient;
import app.di.ProxyController;
import app.cache.manager.ConnectionErrorHandler;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.SessionComponents;
import app.cache.manager.StatusReporter;
import app.cache.manager.VpnListener;
import app.cache.manager.VpnListenerGroup;
import f.g.m.v4.blocked.BlockedTrafficHandler;
import net.rallaro.channel.ChannelKeyRegistry;
import net.rallaro.channel.ConnectionInfo;
import net.rallaro.channel.RttEstimator;
import net.rallaro.channel.Selectable;
import net.rallaro.channel.SocketManager;
import f.g.q.client.ClientInfo;
import f.g.q.client.TunnelType;
import app.stats.schema.DomainStatisticTable;
import app.setup.auth.JsonUtils;
import app.bandwidth.HandlerContext;
import app.cache.CompressionProxyState;
import f.g.k.cacheentry.AbstractCacheListener;
import app.prefs.TextUtils2;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.CacheService2;
import app.cache.usage.EffectiveBitrateConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;

public class PassThroughHandler extends Exchange implements ResponseCallback {
    /**
     * Bare 502 status line with no headers. connectTo writes it to the client side after a failed
     * connect when the global config asks for it.
     */
    public static final byte[] BAD_GATEWAY_RESPONSE = "HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(TextUtils2.UTF8);
    /**
     * 100 microseconds expressed in nanoseconds (100,000). setHost stores it into the connection
     * state's connectionCount for one host suffix on one platform.
     */
    public static final long MIN_DELAY_NANOS = TimeUnit.MICROSECONDS.toNanos(100L);
    public static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger(0);
    /**
     * Holds the real upstream buffer, already filled with the client request, while a CONNECT
     * preamble goes to a proxy through a fresh buffer. handleConnectResponse swaps it back in
     * after a 200 reply.
     */
    public SslBufferStream stashedUpstream;
    /**
     * Response parser and response source installed by setResponseHandles. Whichever one is still
     * set when it is replaced, or when getSelectionKey recycles the handler, gets
     * onRetry(connectionId).
     */
    public Exchange.ExchangeListener responseParser;
    public Exchange.ExchangeStats responseSource;
    public HttpResponse connectResponse;
    /**
     * Cache handle passed to cacheManager.updateFlags when it is replaced (with 0 bytes) or on
     * recycle (with the bytes read).
     */
    public Long cacheHandle;
    /**
     * Selection key of the server channel in use. connectTo, connectWithRetries, open and register
     * replace it; the "Leaking key" warnings fire when the old channel is still open, differs from
     * the new one and has no attachment.
     */
    public SelectionKey ourKey;
    public String hostName;
    public InetSocketAddress remoteAddress;
    /**
     * Request bytes waiting to be copied into upstream. writeHeaders and writeBody copy them in
     * pieces as buffer space allows, and headerOffset records progress within the array being
     * copied. It returns to 0 when an array is finished.
     */
    public byte[] cachedHeaders;
    public byte[] cachedBody;
    public int headerOffset;
    public ConnectionType parentConnectionType;
    public boolean connected;
    public int pendingStatCount;
    public boolean usingFallbackResponse;
    public boolean statsFlagA;
    public boolean proxyRequest;
    public boolean statsFlagB;
    /**
     * Set in register from connectionPolicy.selectType and compared with the router's active type
     * before DCP forwarding is allowed.
     */
    public ConnectionType preferredConnectionType;
    public boolean tunneled;
    public boolean throttled;
    public boolean retryable;
    public boolean blocked;
    public boolean recycled;
    public String serverName;
    public String sni;
    /**
     * Value of connectionPolicy.getRetryCount captured in setConnectionInfo and passed through to
     * the status reports.
     */
    public int proxyPreferred;
    public long networkAccessPointId;
    public boolean requestComplete;
    public long bytesIn;
    public long lastBandwidthTime;
    public long bytesOut;
    public long bytesInFromCache;
    public long bytesOutFromCache;
    public long bytesInEncrypted;
    public long bytesOutEncrypted;
    public long bytesInNonEncrypted;
    public long bytesOutNonEncrypted;
    public boolean getRequest;
    /**
     * DCP accessibility test timeout in ms. It is set only by setDcpState with DCP on and a config
     * given, and getDeadline uses it only while compressing.
     */
    public Integer accessibilityTimeoutMs;
    public DataCompressionProxyForwardingConfig dcpConfig;
    public int connectionId;
    public SslBufferStream downstream;
    public SslBufferStream upstream;
    /**
     * True from the moment a CONNECT preamble is queued to a proxy until its complete reply has
     * been parsed in handleConnectResponse.
     */
    public boolean awaitingConnectResponse = false;
    public boolean cellularForwardingEnabled = false;
    /**
     * Set when an SSL read unwrapped data that is still buffered. updateInterestOps then clears
     * read interest, and the next onReadable takes the unwrap branch in place of reading the
     * socket.
     */
    public boolean pendingSslUnwrap = false;
    public long connectStartTime = 0L;
    public long connectedTime = 0L;
    public boolean statsUpdated = false;
    /**
     * Number of times connectTo has marked this handler as opening a dormant connection.
     * openingDormant is cleared once onConnected has logged the status.
     */
    public long dormantCount = 0L;
    public boolean openingDormant = false;
    /**
     * Three states: null means no routing decision has been made yet, TRUE routes through the DCP,
     * and FALSE means the DCP is off for this exchange. register's forwarding check runs only
     * while this is null.
     */
    public Boolean usingDataCompressionProxy = null;
    public boolean compressing = false;
    public boolean dcpErrorHandled = false;
    public InetSocketAddress originalServerAddress = null;
    public SocketAddress connectAddress = null;
    public int optimizationLevel = 0;
    public HttpResponse response = null;
    /**
     * Set by each counted read and cleared by flushStatsIfReady, so a tunnel reports stats once
     * per read-then-write cycle.
     */
    public boolean hasReadData = false;
    public boolean isSwf = false;
    public SslClient sslSession = null;
    /**
     * Subtracted from the request duration in updateStats2 and reset after each report.
     */
    public long sleepMillis = 0L;
    public long minVideoSizeThreshold = 0L;
    public boolean headersParsed = false;
    public boolean accelerated = false;
    public boolean deadZone = false;
    public DomainStatisticTable.BondingMode bondMode = DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED;
    /**
     * Set by every recordBytesIn call and cleared whenever setConnected changes state.
     * connectionPolicy.handleError receives it to judge whether a failed exchange can be retried.
     */
    public boolean sawData = false;
    public boolean statsReported = false;
    public boolean doubleTap = false;
    /**
     * Consecutive SSLException count in onReadable. A successful handshake, SSL read or SSL write
     * resets it.
     */
    public int errorCount = 0;
    public boolean bondingEnabled = true;
    /**
     * Cached result of isSecuringBytes. open resets it to null so it is recomputed from dcpConfig
     * for each exchange.
     */
    public Boolean securingBytes = null;
    public final SocketManager channelPool;
    public final CompressionProxyState network;
    public final StatusReporter statsReporter;
    public Marker dcpHandler;
    public final Tag2 proxyManager;
    public AgentSettingsStore ssidPrefs;
    public final ConnectionController connectionPolicy;
    public final VpnListener errorTracker;
    public final ClientInfo crashReporter;
    public final TunnelType connectionMode;
    public final HandlerContext cacheManager;
    public AbstractCacheListener mitmDetector;
    public final ProxyControlBase overlayNotifier;

    /**
     * Stores the collaborators and builds its own errorTracker group. The context and settings
     * fields assigned here are declared in Exchange, not in this class.
     */
    public PassThroughHandler(SocketManager channelPool, ProxySession context, CompressionProxyState network,
            StatusReporter statsReporter, Marker dcpHandler, Tag2 proxyManager, AgentSettingsStore ssidPrefs,
            ConnectionController connectionPolicy, SessionComponents components, ClientInfo crashReporter,
            HandlerContext cacheManager, AbstractCacheListener mitmDetector, ProxyControlBase overlayNotifier,
            ProxyController settings) {
        this.channelPool = channelPool;
        this.context = context;
        this.network = network;
        this.statsReporter = statsReporter;
        this.dcpHandler = dcpHandler;
        this.proxyManager = proxyManager;
        this.ssidPrefs = ssidPrefs;
        this.connectionPolicy = connectionPolicy;
        // errorTracker is a group holding two listeners added in this order: the blocked-traffic
        // handler, then the connection error handler. Every later onLog, onBlockedConnection,
        // onPacket and onStateChanged call goes to this group.
        VpnListenerGroup errorTracker = new VpnListenerGroup();
        BlockedTrafficHandler blockedTrafficHandler = new BlockedTrafficHandler(components.hostServices,
                components.sessionDao, components.sessionCache, components.sessionQueue, components.sessionTimer);
        errorTracker.listeners.add(blockedTrafficHandler);
        ConnectionErrorHandler connectionErrorHandler = new ConnectionErrorHandler(components.clock, components.logSink);
        errorTracker.listeners.add(connectionErrorHandler);
        this.errorTracker = errorTracker;
        this.crashReporter = crashReporter;
        // Read once and final. The later PROXY and VPN checks therefore see the tunnel type that
        // the client info reported at construction.
        this.connectionMode = crashReporter.getTunnelType();
        this.cacheManager = cacheManager;
        this.mitmDetector = mitmDetector;
        this.overlayNotifier = overlayNotifier;
        this.settings = settings;
    }

    /**
     * Opens a new pooled channel to host and starts a connect on it. Returns true when the connect
     * finished at once or is pending on OP_CONNECT. Returns false for a null host or when the
     * connect failed and is not retried; in that case a 502 may first be queued to the client.
     */
    public boolean connectTo(Selector selector, SocketAddress host) {
        if (host == null) {
            return false;
        }
        // The first setConnectionInfo call passes null type and server name, so defaults fill
        // them. The logging and errorTracker.onLog below then have values before connectionPolicy
        // picks the real type.
        setConnectionInfo(host, null, null);
        logger.info("Connecting to {}, isOpeningDormant {}", host, Boolean.valueOf(openingDormant));
        // Marks the connect as dormant at most once per open cycle. onConnected then calls
        // openDormantConnection and clears the flag.
        if (!openingDormant && statsReporter.isConnectionAllowed(getConnectionType())) {
            logger.info("Connection is dormant: {}", Long.valueOf(++dormantCount));
            openingDormant = true;
        }
        SocketChannel serverChannel = null;
        try {
            serverChannel = channelPool.createChannel();
            logger.debug("Created new channel: {}, active {}", serverChannel,
                    Integer.valueOf(channelPool.getOpenSockets()));
            if (((ConnectionInfo) state).type == -2) {
                context.getTracker().clearState();
            }
            errorTracker.onLog(((ConnectionInfo) state).type, getRemoteHost(), getRemoteName(), getHost());
            // Only a positive ConnectionInfo type is used to tag the socket.
            if (((ConnectionInfo) state).type > 0) {
                channelPool.tagSocket(serverChannel, ((ConnectionInfo) state).type);
            }
            // Registered with zero interest and the connection state as attachment. The connect
            // result below decides whether interest becomes OP_CONNECT or is derived by
            // updateInterestOps.
            SelectionKey newKey = serverChannel.register(selector, 0, state);
            SelectionKey previousKey = ourKey;
            if (previousKey != null && previousKey.channel() != null && ourKey.channel().isOpen()
                    && ourKey.channel() != newKey.channel() && ourKey.attachment() == null) {
                logger.warn("Leaking key3: was {} now {}", ourKey.channel(), newKey.channel());
            }
            ourKey = newKey;
            logger.debug("connectTo: ourKey={}", newKey);
            // connectionPolicy picks the connection type. The second setConnectionInfo records it
            // together with the server name of the connection created for that type.
            ConnectionType sessionConnectionType = connectionPolicy.connect(this, remoteAddress, context);
            setConnectionInfo(host, sessionConnectionType, context.createConnectionFor(sessionConnectionType).name);
            long startTime = System.currentTimeMillis();
            connectStartTime = startTime;
            // Connect to the server (or provider proxy), allowing fallback to server if DCP connection fails
            if (connectWithFallback(host, serverChannel)) {
                if (needsEncryption() && sslSession == null) {
                    performSslHandshake();
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Finish connecting: type={} elapsed={} from={} to={}", connectionType,
                            Long.valueOf(System.currentTimeMillis() - startTime),
                            serverChannel.socket().getLocalSocketAddress(), host);
                }
                onConnected(true);
                updateInterestOps();
            } else {
                logger.debug("PassThroughHandler connect() started at: {}",
                        Long.valueOf(System.currentTimeMillis() - startTime));
                // Connect still in progress. With OP_CONNECT set, onReadable sees isConnectable,
                // calls finishConnect and then onConnected(true).
                setConnected(false);
                ourKey.interestOps(SelectionKey.OP_CONNECT);
            }
            return true;
        } catch (IllegalStateException ex) {
            // IllegalStateException propagates unchanged and skips the error reporting and 502
            // handling below.
            throw ex;
        } catch (Exception ex) {
            errorTracker.onBlockedConnection(host, ex);
            // When the policy wants a retry, only the channel is closed and detached, with no
            // rewind of upstream, and the method still reports false.
            if (connectionPolicy.shouldRetry(this, ex)) {
                logger.warn("Exception " + ex + " handled, resuming");
                closeConnection(false);
            } else {
                logger.warn("Can't connect to " + host + " error=" + ex.toString());
                channelPool.close(serverChannel);
                sslSession = null;
                HttpRequest currentRequest = request;
                if (currentRequest != null && "CONNECT".equalsIgnoreCase(currentRequest.requestLine.method)) {
                    if (MoboConfigInstance.get().getGlobal().isSend502ResponseForTunnel()) {
                        // Buffers are cleared first so that the 502 is the only thing the client
                        // receives. For CONNECT requests the tunnel-specific flag decides; for all
                        // others the general flag does.
                        downstream.clearBuffers();
                        downstream.writeAll(BAD_GATEWAY_RESPONSE);
                    }
                } else if (MoboConfigInstance.get().getGlobal().getSend502Response()) {
                    downstream.clearBuffers();
                    downstream.writeAll(BAD_GATEWAY_RESPONSE);
                }
            }
            return false;
        }
    }

    /**
     * Connects to serverAddr. If that fails and serverAddr isn't the original server (meaning it
     * was the DCP), it records a DCP error, turns DCP off and tries the original server on a new
     * channel, as the failed connect has closed this one. Errors from that second attempt
     * propagate.
     */
    public boolean connectWithFallback(SocketAddress serverAddr, SocketChannel serverChannel) throws Exception {
        // An already connected channel, for example one reused from register, is not connected
        // again.
        if (serverChannel.isConnected()) {
            return true;
        }
        boolean connected2Now;
        try {
            // This will return false if we are connecting with non blocking channel.
            connected2Now = connectWithRetries(serverAddr, serverChannel);
        } catch (Exception err) {
            // A null or equal originalServerAddress means this attempt already targeted the
            // origin, so there is nothing to fall back to.
            if (originalServerAddress == null || originalServerAddress.equals(serverAddr)) {
                throw err;
            }
            // If we were connecting to DCP and failure, fallback to server connection
            logger.warn("Error connecting to " + serverAddr + " fallback to " + originalServerAddress);
            ((CacheRequestRouter) proxyManager).handleDcpError(new CodedException(err.toString(), -1));
            // Turning the DCP off also clears compressing and the accessibility timeout, so
            // getDeadline and the stats no longer treat the exchange as DCP.
            setDcpState(Boolean.FALSE, null);
            connected2Now = connectWithRetries(originalServerAddress, serverChannel);
        }
        return connected2Now;
    }

    /**
     * Tries serverChannel.connect up to getMaxConnectionRetries times, sleeping 10 ms after each
     * failure, and rethrows the last exception if no attempt got through. A false return means the
     * non-blocking connect is pending. If the configured count is 0 or less, the loop never runs
     * and false is returned without an exception.
     */
    public boolean connectWithRetries(SocketAddress serverAddr, SocketChannel serverChannel) throws Exception {
        int maxRetries = MoboConfigInstance.get().getGlobal().getMaxConnectionRetries();
        boolean connected2Now = false;
        Exception lastException = null;
        for (int i = 0; i < maxRetries; i++) {
            try {
                // A failed connect closes its channel, so a later attempt takes a new one, set up
                // as connectTo sets up the first: tagged, registered in its place, and bound to
                // the same network.
                if (!serverChannel.isOpen()) {
                    // The replacement channel is known only through ourKey after this; the
                    // caller's own variable still refers to the closed channel.
                    serverChannel = channelPool.createChannel();
                    if (((ConnectionInfo) state).type > 0) {
                        channelPool.tagSocket(serverChannel, ((ConnectionInfo) state).type);
                    }
                    ourKey = serverChannel.register(ourKey.selector(), 0, state);
                    connectionPolicy.tryConnect(getSocketWrapper(), connectionType, connectionId);
                }
                connected2Now = serverChannel.connect(serverAddr);
                // A success clears the error from earlier attempts. For example, with 3 retries
                // where the first two throw and the third returns false, the method returns false
                // with no exception.
                lastException = null;
                break;
            } catch (Exception err) {
                lastException = err;
                errorTracker.onBlockedConnection(serverAddr, lastException);
                logger.info("Error connecting " + serverAddr.toString() + " error=" + lastException.toString());
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // retry right away
                }
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        return connected2Now;
    }

    /**
     * True only when remoteAddress points somewhere other than a known original server, which is
     * the case while connecting to the DCP or the authorized proxy in its place.
     */
    public final boolean hasDifferentOriginalServer() {
        InetSocketAddress address = remoteAddress;
        if (address != null) {
            InetSocketAddress original = originalServerAddress;
            if (original != null && !original.equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * TLS on the server channel is needed when the request carried the MOBO_IS_SSL header (isSwf),
     * when the DCP is used over SSL, or when the address is authorized for the callbacks' proxy.
     */
    public boolean needsEncryption() {
        return isSwf || isSecureDcp() || isAuthorizedForDcp();
    }

    /**
     * Copies pending headers and then body into upstream. It runs after each onReadable pass and
     * from stashRequest and sendCachedHeaders, so a request larger than the buffer goes out over
     * several passes. After recycle upstream is null and this does nothing.
     */
    public synchronized void flushPending() {
        if (upstream == null) {
            return;
        }
        writeHeaders();
        writeBody();
    }

    public boolean finishConnect(SocketChannel socketChannel) throws IOException, CodedException {
        try {
            return socketChannel.finishConnect();
        } catch (IOException e) {
            // While a proxy stands in for the original server, the connect failure becomes a
            // CodedException with code -1. onReadable then routes it to handleDcpError, which may
            // fall back to the origin; direct connects keep the IOException path.
            if (hasDifferentOriginalServer()) {
                throw new CodedException(e.toString(), -1);
            }
            errorTracker.onBlockedConnection(remoteAddress, e);
            throw e;
        }
    }

    /**
     * Wraps the socket of ourKey's channel, or a null socket when there is no key, channel or
     * socket.
     */
    public ConnectionController.ConnectionListener getSocketWrapper() {
        SelectionKey key = ourKey;
        Socket socket = key != null && key.channel() != null && ourKey.channel() instanceof SocketChannel
                && ((SocketChannel) ourKey.channel()).socket() != null
                ? ((SocketChannel) ourKey.channel()).socket() : null;
        return new SocketHandle(socket);
    }

    public DataCompressionProxyForwardingConfig getDcpConfig2() {
        return context.getCompressionProxyManager().getDcpConfig(network.getConnectionInfo(getConnectionType()),
                context.getSession(), context.getStreamFactory());
    }

    /**
     * canRewind says whether upstream kept a checkpoint of the request. If the policy takes the
     * error, closeConnection(true) rewinds upstream for a resend. Otherwise the exchange is
     * retried against the original server.
     */
    public final void handleDcpError(CodedException ex, SelectionKey key) {
        boolean canRewind = upstream.recording;
        if (connectionPolicy.handleError(this, ex, sawData, canRewind)) {
            logger.warn("Exception handled, resuming: {}", ex.getMessage());
            closeConnection(true);
        } else {
            logger.warn("Error from DCP {}: fallback to origin {} error={} {}", remoteAddress, originalServerAddress,
                    ex.getMessage(), logger.isDebugEnabled() ? request : "");
            prepareForRequestRetry(ex, true, key);
        }
    }

    /**
     * Installs new response handles and releases any that were not cleared. A leftover cache
     * handle is flagged with 0 bytes, and a leftover parser or source gets onRetry before being
     * replaced.
     */
    public void setResponseHandles(Long cache, Exchange.ExchangeListener parser, Exchange.ExchangeStats source) {
        if (cacheHandle != null) {
            logger.debug("cacheHandle not cleared");
            cacheManager.updateFlags(cacheHandle, 0L, false, false, false);
            cacheHandle = null;
        }
        if (responseParser != null) {
            logger.debug("Response parser not cleared");
            responseParser.onRetry(connectionId);
            responseParser = null;
        }
        if (responseSource != null) {
            logger.debug("Response source not cleared");
            responseSource.onRetry(connectionId);
            responseSource = null;
        }
        cacheHandle = cache;
        responseParser = parser;
        responseSource = source;
    }

    /**
     * Records the target and the type and server name used for it. A null type or name falls back
     * to getConnectionType or getServerName, while the throttle gets the raw assigned type, which
     * may be null. The retry counts, parent type and network access point id are captured for the
     * stats.
     */
    public void setConnectionInfo(SocketAddress address, ConnectionType assignedType, String serverInfo) {
        connectAddress = address;
        connectionType = assignedType == null ? getConnectionType() : assignedType;
        serverName = serverInfo == null ? getServerName() : serverInfo;
        ((ClientConnection) state).throttle.connectionType = assignedType;
        optimizationLevel = getRetryCount();
        proxyPreferred = connectionPolicy.getRetryCount();
        parentConnectionType = context.getConnectionType();
        networkAccessPointId = context.getSession().getLong(PrefKey.NETWORK_ACCESS_POINT_ID);
    }

    /**
     * Computed at most once per exchange and cached in validated. open resets it to null, and
     * register sets it to TRUE when the address is authorized, so a false result stays until the
     * next open.
     */
    public boolean isAuthorizedForDcp() {
        if (validated == null) {
            validated = isAddressAuthorized(remoteAddress);
        }
        return validated;
    }

    /**
     * Authorized only when the connection's callbacks exists, is ready and allows this
     * address. A null state or null callbacks gives false.
     */
    public boolean isAddressAuthorized(InetSocketAddress address) {
        ResponseListener listener = state;
        if (listener != null) {
            ClientConnection connectionState = (ClientConnection) listener;
            HttpConnection stateAuthenticator = connectionState.responseCache;
            if (stateAuthenticator != null && stateAuthenticator.isConnected()
                    && connectionState.responseCache.isAllowed(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs the metered flag taken from the stream factory in open, a known address and host name,
     * and a CELLULAR or ROAMING connection on the context.
     */
    public boolean shouldForwardOverCellular() {
        logger.debug("isCellularForwardingEnabled: isCellularForwardingEnabled={}, address={}, hostName={}, connectType={}",
                Boolean.valueOf(cellularForwardingEnabled), remoteAddress, hostName, context.getConnectionType());
        return cellularForwardingEnabled && remoteAddress != null && hostName != null
                && (context.getConnectionType() == ConnectionType.CELLULAR
                || context.getConnectionType() == ConnectionType.ROAMING);
    }

    /**
     * Compares the method exactly to "CONNECT", while connectTo and onConnected compare ignoring
     * case.
     */
    public final boolean isConnectRequest() {
        HttpRequest currentRequest = request;
        if (currentRequest != null) {
            HttpRequest.RequestLine requestLine = currentRequest.requestLine;
            if (requestLine != null) {
                String method = requestLine.method;
                if (method != null && method.equals("CONNECT")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the chunked flag of the saved response. tryAuthRetry, handleDcpResponse and the
     * compression savings in updateStats2 all depend on it.
     */
    public boolean isResponseFlagged() {
        HttpMessage currentResponse = response;
        return currentResponse != null && currentResponse.chunked;
    }

    /**
     * The DCP path uses TLS only when the exchange is routed through the DCP and the DCP config
     * asks for SSL.
     */
    public boolean isSecureDcp() {
        return isUsingDcp() && isSecuringBytes();
    }

    public boolean isSecuringBytes() {
        // The first call fixes the value for the exchange. A call made before register sets
        // dcpConfig caches false until the next open.
        if (securingBytes == null) {
            DataCompressionProxyForwardingConfig config = dcpConfig;
            Boolean securing = securingBytes = config != null && config.isUseSSL();
            logger.debug("isSecuringBytes={}", securing);
        }
        return securingBytes;
    }

    /**
     * Creates CONNECT request for tunneling requests to DCP.
     * @return request
     */
    public byte[] buildConnectRequest() {
        String target = hostName + ":" + originalServerAddress.getPort();
        HttpRequest connectRequest = new HttpRequest("CONNECT", target);
        connectRequest.headers.addHeader(Headers.HeaderName.HOST, target);
        HttpRequest finalRequest;
        if (isAuthorizedForDcp()) {
            finalRequest = applyAuthHeader(connectRequest, connectRequest);
            if (DnsBlockDetector.getSafeDnsConfig(context) != null) {
                PipelineParser parser = new PipelineParser(finalRequest, this, DefaultFactory.INSTANCE, true);
                setResponseHandles(0L, parser, null);
            }
        } else {
            finalRequest = MoboConfigInstance.get().getGlobal().getDcpForwarding().updateDcpRequest(connectRequest);
        }
        String connectRequestString = finalRequest.getHeaders();
        logger.info("CONNECT request: {}", connectRequestString);
        return connectRequestString.getBytes(TextUtils2.UTF8);
    }

    /**
     * Runs before each write. For a tunnel not yet flagged as blocked, the outgoing bytes are
     * passed to the block detector, and once blocked is true it stays true until open.
     * connectionPolicy then decides whether upstream records the data so it can be rewound for a
     * retry.
     */
    public void prepareBuffer(SslBufferStream buffer) {
        if (tunneled && !blocked) {
            ConnectionInfo info = (ConnectionInfo) state;
            String[] names = new String[]{info.remoteHost, info.remoteName};
            Boolean strictBlocking = ((ClientConnection) state).throttleWhitelisted;
            blocked = DnsBlockDetector.isBlockedAddress(hostName, remoteAddress, buffer, names,
                    strictBlocking != null && strictBlocking, context, overlayNotifier);
        }
        buffer.setRecording(connectionPolicy.onResult(this, sawData, request, retryable));
        logger.debug("allowRewind={}", Boolean.valueOf(buffer.recording));
    }

    /**
     * Called from onReadable once upstream has been fully written.
     */
    public void resetCounters() {
        state.onComplete();
    }

    /**
     * Called when the server channel becomes usable: initial=true after a fresh connect, false
     * when register reuses a live channel. It queues what must go upstream first, which is a
     * CONNECT preamble to a proxy, a CONNECT reply to the client, or the HTTP request. Returns the
     * preamble buffer in the proxy case and null otherwise. Synchronized with getSelectionKey's
     * recycle and with prepareForRequestRetry.
     */
    public synchronized SslBufferStream onConnected(boolean initial) {
        if (initial) {
            connectedTime = System.currentTimeMillis();
        }
        // The handler is marked connected before the recycled check, so a recycled handler still
        // ends up connected and gets nothing queued.
        setConnected(true);
        SslBufferStream result = null;
        if (recycled) {
            logger.warn("onConnected: already recycled");
            return null;
        }
        ((ClientConnection) state).needsRetry = false;
        // Clears needsRetry on the connection state, then checks bonding, which may set
        // accelerated or deadZone for the SSID flags written by updateStats2.
        checkBondingState();
        statsFlagA = true;
        HttpMessage message = request;
        if (message != null && message.headers != null && state != null) {
            // The Connection header is removed and set again so that exactly one "close" value
            // remains.
            if (MoboConfigInstance.get().getProxy().isForceHttpConnectionClose()) {
                logger.debug("id={} Forcing connection close", Integer.valueOf(connectionId));
                request.headers.removeHeader(Headers.HeaderName.CONNECTION);
                request.headers.setHeader(Headers.HeaderName.CONNECTION, "close");
            }
        }
        // A new request starts copying at byte 0. writeHeaders and writeBody share this offset.
        headerOffset = 0;
        // Java precedence groups this as isAuthorizedForDcp() OR (tunnel in VPN mode AND DCP
        // chosen AND cellular forwarding AND original server known). Either way a CONNECT to a
        // proxy has to go out before the client's own bytes.
        if (isAuthorizedForDcp() || tunneled && connectionMode == TunnelType.VPN
                && Boolean.TRUE.equals(usingDataCompressionProxy) && shouldForwardOverCellular()
                && originalServerAddress != null) {
            logger.debug("isCellularForwardingEnabled==true");
            // The client request is copied into the current upstream, which is then set aside with
            // recording on. A fresh 1024-byte buffer carries only the CONNECT, and
            // handleConnectResponse swaps the original back after a 200.
            boolean stashed = stashRequest();
            SslBufferStream previous = stashedUpstream = upstream;
            if (stashed) {
                previous.setRecording(true);
            }
            upstream = new SslBufferStream(connectionId, 1024);
            awaitingConnectResponse = true;
            byte[] connectBytes = buildConnectRequest();
            try {
                // The reply parser is built around the CONNECT request parsed back from its own
                // bytes. A parse failure raises an assertion and falls back to an empty
                // HttpResponse.
                connectResponse = new HttpResponse(new HttpRequest(new ByteArrayInputStream(connectBytes)));
            } catch (IOException | ParseException e) {
                Diagnostics.assertWithMessage(false, "Malformed CONNECT request " + e.getMessage());
                connectResponse = new HttpResponse();
            }
            upstream.writeAll(connectBytes);
            result = upstream;
        } else if (tunneled) {
            // A tunnel that needs no proxy preamble just has its request bytes moved into
            // upstream.
            stashRequest();
        } else if ("CONNECT".equalsIgnoreCase(request.requestLine.method)) {
            tunneled = true;
            errorTracker.onStateChanged(true);
            upstream.clearBuffers();
            ProxyConfig proxy = MoboConfigInstance.get().getProxy();
            byte[] connectResponseBytes = proxy.getDefaultConnectResponseBytes();
            // The fallback response is used only when the config allows it, a dcpHandler exists,
            // and the trimmed, lower-cased host is absent from the blacklist and present in the
            // whitelist. For example " Example.COM " is checked as "example.com".
            if (proxy.isAllowFallbackConnectResponse()) {
                Marker handler = dcpHandler;
                if (handler != null) {
                    String host = hostName;
                    CacheRequestRouter manager = (CacheRequestRouter) handler;
                    boolean useFallback;
                    if (host != null) {
                        String normalizedHost = host.trim().toLowerCase(Locale.US);
                        useFallback = !manager.blackList.contains(normalizedHost)
                                && manager.whiteList.contains(normalizedHost);
                    } else {
                        useFallback = false;
                    }
                    if (useFallback) {
                        usingFallbackResponse = true;
                        connectResponseBytes = MoboConfigInstance.get().getProxy().getFallbackConnectResponseBytes();
                        logger.warn("Using fallback connect response, request: {} \nresponse: {} ", request,
                                new String(connectResponseBytes, TextUtils2.UTF8));
                    } else {
                        usingFallbackResponse = false;
                    }
                } else {
                    usingFallbackResponse = false;
                }
            } else {
                usingFallbackResponse = false;
            }
            downstream.writeAll(connectResponseBytes);
            if (logger.isInfoEnabled()) {
                logger.info("Tunneling: {}, \nConnect response: {}", request.requestLine,
                        new String(connectResponseBytes, TextUtils2.UTF8));
            }
        } else {
            if ("GET".equalsIgnoreCase(request.requestLine.method)) {
                getRequest = true;
            }
            // Plain HTTP. Proxy-Connection is kept only toward the DCP. A DCP request without it
            // has Connection removed and gets Proxy-Connection set to the KEEP_ALIVE header name.
            boolean usingDcp = isUsingDcp();
            Headers headers = request.headers;
            Headers.HeaderName proxyConnection = Headers.HeaderName.PROXY_CONNECTION;
            if (headers.getFirstValue(proxyConnection) != null) {
                if (!usingDcp) {
                    request.headers.removeHeader(proxyConnection);
                }
            } else if (usingDcp) {
                Headers requestHeaders = request.headers;
                Headers.HeaderName connection = Headers.HeaderName.CONNECTION;
                if (requestHeaders.getFirstValue(connection) != null) {
                    request.headers.removeHeader(connection);
                }
                request.headers.addHeader(proxyConnection, Headers.HeaderName.KEEP_ALIVE.headerName);
            }
            if (logger.isDebugEnabled()) {
                JsonUtils.logHeaders(logger, request.requestLine.toString(), request.headers, null, "Request to server: ");
            } else if (logger.isInfoEnabled()) {
                String serverInfo = Boolean.TRUE.equals(usingDataCompressionProxy)
                        ? "srv=" + originalServerAddress + ", dcp=" + remoteAddress
                        : "srv=" + remoteAddress;
                logger.info("Http request: {}/{}", serverInfo, request.requestLine);
            }
            // Caches the request bytes and starts copying them into upstream.
            sendCachedHeaders();
        }
        // Dormant connections are reported once here, after the request is queued, and the flag is
        // cleared.
        if (openingDormant) {
            openDormantConnection();
            openingDormant = false;
        }
        // remoteAddress must be set here. On the first connect of an IPv6 address, the context is
        // marked secure, unless the simulation preference is on, in which case an ENETUNREACH
        // failure is reported to errorTracker.
        if (remoteAddress.getAddress() instanceof Inet6Address && initial) {
            if (context.getSession().getBoolean(PrefKey.SIMULATE_IPV6_ENETUNREACH_ERRORS)) {
                errorTracker.onBlockedConnection(remoteAddress, new ConnectException("ENETUNREACH"));
            } else {
                context.setSecure(true);
            }
        }
        return result;
    }

    /**
     * Feeds response bytes to the response parser only when parsed headers are needed. That is
     * when the parser wants more, the DCP is used, a non-tunnel connection has a rate limit or
     * pending rules with no chosen rule, errorTracker is enabled, or requests are pipelined. Parse
     * errors are logged, not thrown. Tunnels also run block detection on the received bytes, and
     * headersParsed is set in every case.
     */
    public void parseResponseHeaders(SslBufferStream data) throws IOException {
        ClientConnection connectionState = (ClientConnection) state;
        boolean pipelined = connectionState.hasPipelinedRequests();
        Exchange.ExchangeListener parser = responseParser;
        boolean parse;
        if (parser != null && (parser.hasMore() || isUsingDcp()
                || !tunneled && (((ClientConnection) state).getMaxBytesPerSecond() > 0
                || !((ClientConnection) state).throttle.pendingRules.isEmpty()
                && ((ClientConnection) state).throttle.throttleRule == null)
                || errorTracker.isEnabled())) {
            parse = true;
        } else {
            parse = pipelined;
        }
        if (!parse) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not parsing response headers, isConnectingToDataCompressionProxy="
                        + usingDataCompressionProxy + " handler type=" + PassThroughHandler.class.getSimpleName());
            }
        } else {
            if (pipelined) {
                logger.debug("Pipelined request, parsing headers");
            }
            try {
                responseParser.onData(connectionId, data);
            } catch (Exception ex) {
                logger.error("Can't parse " + ex);
            }
        }
        if (tunneled && !blocked) {
            ConnectionInfo info = (ConnectionInfo) state;
            String[] names = new String[]{info.remoteHost, info.remoteName};
            Boolean strictBlocking = ((ClientConnection) state).throttleWhitelisted;
            blocked = DnsBlockDetector.isBlockedAddress(hostName, remoteAddress, data, names,
                    strictBlocking != null && strictBlocking, context, overlayNotifier);
        }
        headersParsed = true;
    }

    /**
     * Closes and detaches the current channel and reconnects to remoteAddress on the same
     * selector. prepareForRequestRetry may have just switched remoteAddress to the original
     * server. A failed reconnect sets connectionClosed.
     */
    public void detachFromKey(SelectionKey key) {
        if (key != null) {
            Selector selector = key.selector();
            channelPool.close(key.channel());
            logger.debug("Detaching self from key, key: {} parent: {} attachment: {}", key, state, key.attachment());
            key.attach(null);
            connectionClosed = !connectTo(selector, remoteAddress);
        }
    }

    /**
     * Processes the proxy's reply to the queued CONNECT and returns the restored upstream once the
     * reply is a complete 200. Recording on upstream is turned off on every call, even when no
     * reply is awaited, as happens on each plain read from onReadable.
     */
    public SslBufferStream handleConnectResponse(int bytesRead)
            throws ParseException, CodedException, IOException, TimeoutException2 {
        upstream.setRecording(false);
        SslBufferStream result = null;
        if (awaitingConnectResponse) {
            boolean accepted = true;
            Diagnostics.assertTrue(connectResponse != null);
            logger.debug("Received the CONNECT response (read=={})", Integer.valueOf(bytesRead));
            // End of stream before the reply becomes a CodedException with code -1, which
            // onReadable passes to handleDcpError.
            if (bytesRead == -1) {
                throw new CodedException("DCP closed connection, retrying", -1);
            }
            InputStream input = downstream.toInputStream();
            if (input != null) {
                try {
                    connectResponse.addIncrementalData(input, logger, DefaultFactory.INSTANCE, null);
                    if (connectResponse.isComplete()) {
                        awaitingConnectResponse = false;
                        logger.debug("CONNECT response: {}", connectResponse);
                        int status = connectResponse.statusLine.statusCode;
                        // For a non-authorized proxy, the status becomes the error code. For the
                        // authorized proxy, the callbacks decide: a handled redirect throws
                        // TimeoutException2, which closes the connection in onReadable, and
                        // otherwise the reply is passed on to the client.
                        if (status != 200) {
                            if (!isAuthorizedForDcp()) {
                                throw new CodedException("Error connecting to DCP, status code=" + status, status);
                            }
                            String msg = "Auth: provider CONNECT returned status code=" + status;
                            logger.warn(msg);
                            if (callbacks.handleRedirect(hostName, request, connectResponse)) {
                                throw new TimeoutException2(msg);
                            }
                            // Fall out and return the response to the client
                            accepted = false;
                        }
                    } else {
                        logger.debug("CONNECT incomplete, waiting for more\n{}", connectResponse);
                    }
                } catch (TimeoutException2 e) {
                    throw e;
                } catch (WrappedException e) {
                    Diagnostics.assertWithMessage(false, "Do not use deprecated addIncrementalData");
                } catch (Exception ex) {
                    // The stashed request buffer is restored before rethrowing, so a retry resends
                    // the client request and not the CONNECT.
                    upstream = stashedUpstream;
                    if (ex instanceof CodedException) {
                        throw (CodedException) ex;
                    }
                    logger.warn("Error parsing CONNECT response", ex);
                    throw new CodedException(ex.getMessage(), -1);
                }
            }
            // The reply bytes are removed from downstream so the client never sees them. The
            // rejected path below writes the formatted reply back on its own.
            downstream.clearBuffers();
            try {
                if (connectResponse.isComplete()) {
                    if (accepted) {
                        // Accepted: the stashed request buffer becomes upstream again.
                        // responseParser is dropped without onRetry, and the unwrap flag is
                        // cleared so normal reads resume.
                        pendingSslUnwrap = false;
                        responseParser = null;
                        upstream = stashedUpstream;
                        logger.debug("Swapped bufferUpstream with stashedBufferOut");
                        result = upstream;
                    } else {
                        logger.warn("Returning CONNECT response to client");
                        String headerData = connectResponse.formatHeaders();
                        byte[] responseBody = connectResponse.getBody();
                        downstream.ensureCapacity(headerData.length() + (responseBody == null ? 0 : responseBody.length));
                        downstream.writeAll(headerData.getBytes(TextUtils2.UTF8));
                        if (responseBody != null) {
                            downstream.writeAll(responseBody);
                        }
                        // Rejected: the client gets the proxy's reply and the stashed request is
                        // discarded.
                        stashedUpstream.clearBuffers();
                    }
                } else {
                    logger.info("CONNECT incomplete, keep reading");
                    // Partial reply: interest stays on read so the rest arrives on a later
                    // onReadable.
                    updateInterestOps();
                }
            } catch (WrappedException e) {
                Diagnostics.assertWithMessage(false, "Do not use deprecated addIncrementalData");
            }
        }
        return result;
    }

    @Override
    public String getServerName() {
        // Falls back to the name of the connection the context creates for the current type when
        // setConnectionInfo has not stored one.
        String name = serverName;
        return name == null ? context.createConnectionFor(getConnectionType()).name : name;
    }

    /**
     * Handles the result of an SSL read. When bytes were unwrapped, pendingSslUnwrap makes
     * updateInterestOps pause socket reads until downstream drains. The key is filed in the
     * recycler under its attachment, and the authorized proxy path then processes the CONNECT
     * reply. Results of 0 and -1 change nothing.
     */
    public void handleUnwrapResult(int bytesUnwrapped, SelectionKey key)
            throws ParseException, CodedException, IOException, TimeoutException2 {
        if (bytesUnwrapped > 0) {
            boolean deferred = true;
            pendingSslUnwrap = true;
            ClientConnection connectionState = (ClientConnection) state;
            ChannelKeyRegistry registry = connectionState.recycler;
            if (registry != null) {
                Selectable selectable = (Selectable) key.attachment();
                if (selectable != null) {
                    registry.channelKeys.put(selectable, key);
                } else {
                    deferred = false;
                }
                if (deferred) {
                    connectionState.logger.debug("Deferred self, key={}", key);
                }
            }
            if (isAuthorizedForDcp()) {
                handleConnectResponse(bytesUnwrapped);
            }
        }
    }

    /**
     * Called when response headers are parsed. It chooses the throttle rule from the content type,
     * logs a summary, runs DNS block detection once per exchange, and saves the response for the
     * DCP checks and stats.
     */
    @Override
    public void onHeadersComplete(HttpResponse resp) {
        errorTracker.onPacket(resp);
        ClientConnection connectionState = (ClientConnection) state;
        boolean blockedNow = true;
        if (resp != null) {
            Headers headers = resp.headers;
            if (headers != null) {
                String contentType = headers.getFirstValue(Headers.HeaderName.CONTENT_TYPE);
                // Throttle rules are matched only while the connection state's pendingCheck is
                // null, which open resets.
                if (contentType != null && connectionState.pendingCheck == null) {
                    ThrottleController throttle = connectionState.throttle;
                    EffectiveBitrateConfig currentRule = throttle.throttleRule;
                    boolean matched = false;
                    // A current rule that excludes this content type is dropped. With no current
                    // rule, the first pending rule listing the type wins: if rules A and B both
                    // match, A is chosen because the loop breaks on the first match.
                    if (currentRule != null && EffectiveBitrateConfig.containsIgnoreCase(contentType, currentRule.excludedContentTypes)) {
                        ThrottleController.LOG.warn("Config match for content type {}", contentType);
                        throttle.throttleRule = null;
                        matched = true;
                    } else if (throttle.throttleRule == null) {
                        int size = throttle.pendingRules.size();
                        for (int i = 0; i < size; i++) {
                            EffectiveBitrateConfig rule = throttle.pendingRules.get(i);
                            if (EffectiveBitrateConfig.containsIgnoreCase(contentType, rule.throttledContentTypes)) {
                                ThrottleController.LOG.warn("Config match for content type {}", contentType);
                                throttle.throttleRule = rule;
                                matched = true;
                                break;
                            }
                        }
                    }
                    if (matched) {
                        // After a match, pendingCheck becomes true only when the throttle reports
                        // a positive kbps. A dropped rule therefore usually leaves it false.
                        connectionState.pendingCheck = connectionState.throttle.getThrottleKbps() > 0;
                        connectionState.logger.info("id={} content-type: {} throttled: {}",
                                Integer.valueOf(connectionState.id), contentType, connectionState.pendingCheck);
                        throttled = connectionState.pendingCheck;
                    }
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Response headers:\n {}", resp.formatHeaders());
        } else if (logger.isInfoEnabled()) {
            int httpCode = resp.statusLine.statusCode;
            String serverInfo = Boolean.TRUE.equals(usingDataCompressionProxy)
                    ? "srv=" + originalServerAddress + ", dcp=" + remoteAddress
                    : "srv=" + remoteAddress;
            Headers headers = resp.headers;
            String bodyLength = headers.getFirstValue(Headers.HeaderName.CONTENT_LENGTH);
            // Body length shown in the log: Content-Length if present, else the Transfer-Encoding
            // in angle brackets, else "<0>" for 1xx, 204 and 304, else "<unknown>". For example, a
            // 304 with neither header logs "<0>".
            if (TextUtils2.isEmptyString(bodyLength)) {
                String transferEncoding = headers.getFirstValue(Headers.HeaderName.TRANSFER_ENCODING);
                if (!TextUtils2.isEmptyString(transferEncoding)) {
                    bodyLength = "<" + transferEncoding + ">";
                } else {
                    int statusCode = resp.statusLine.statusCode;
                    if (statusCode >= 100 && statusCode < 200 || statusCode == 204 || statusCode == 304) {
                        bodyLength = "<0>";
                    } else {
                        bodyLength = "<unknown>";
                    }
                }
            }
            logger.info("Http response: {}, httpCode= {}, bodyLen= {}", serverInfo, Integer.valueOf(httpCode), bodyLength);
        }
        // Safe DNS
        if (!blocked) {
            String host = hostName;
            InetSocketAddress address = remoteAddress;
            HttpRequest currentRequest = request;
            ConnectionInfo info = (ConnectionInfo) state;
            String[] names = new String[]{info.remoteHost, info.remoteName};
            DataCompressionProxyForwardingConfig config = dcpConfig;
            ProxySession session = context;
            ProxyControlBase overlay = overlayNotifier;
            DnsProtocolConfig.BlockDetectionConfig blockConfig = DnsBlockDetector.getSafeDnsConfig(session);
            if (blockConfig != null) {
                boolean[] report = {true};
                boolean isBlocked;
                // When the config lists server CIDRs, the response is checked only if the address
                // is a DCP proxy bypass address. Otherwise it is counted as not blocked.
                if (blockConfig.getServerCidrs() != null
                        && (config == null || !config.isProxyBypassAddress(address.getAddress().getHostAddress()))) {
                    isBlocked = false;
                } else {
                    DnsBlockDetector.LOG.debug("Block check matches proxy: {} {}", host, address);
                    isBlocked = blockConfig.isBlocked(resp, currentRequest, report);
                }
                // The simulation preference forces the blocked outcome. isBlocked may clear
                // report[0] to suppress the notification.
                if (isBlocked || session.getSession().getBoolean(PrefKey.SIMULATE_DNS_BLOCKING)) {
                    DnsBlockDetector.LOG.warn("Blocked: {} {}", host, names);
                    if (report[0]) {
                        DnsBlockDetector.notifyBlocked(host, blockConfig, names, overlay);
                    }
                } else {
                    blockedNow = false;
                }
            } else {
                blockedNow = false;
            }
            blocked = blockedNow;
        }
        // Save response for stat tracking
        this.response = resp;
    }

    /**
     * Reports the connection start to statsReporter. The DCP connect host and port are included
     * when the DCP is used, and an empty host with port 0 otherwise. The domain is then logged on
     * the context.
     */
    public void openDormantConnection() {
        boolean usingDcp = isUsingDcp();
        String regionHost;
        int regionPort;
        SocketAddress address;
        if (usingDcp && (address = connectAddress) != null) {
            regionHost = ((InetSocketAddress) address).getHostName();
            regionPort = ((InetSocketAddress) connectAddress).getPort();
        } else {
            regionHost = "";
            regionPort = 0;
        }
        String domain = getHost();
        logger.debug("openDormantConnection() - domain: {}, OptimizationLevel: {}, ServerRegionHost: {}, ServerRegionPort: {}",
                domain, Integer.valueOf(optimizationLevel), regionHost, Integer.valueOf(regionPort));
        long accessPointId = context.getSession().getLong(PrefKey.NETWORK_ACCESS_POINT_ID);
        ConnectionType type = getConnectionType();
        StatusReporter reporter = statsReporter;
        String statSourceFqn = getRemoteHost();
        String appName = getRemoteName();
        String referer = ((ClientConnection) state).referer;
        boolean isTunneled = tunneled;
        CompressionProxyState proxyState = network;
        reporter.logStatus(statSourceFqn, appName, referer, domain, "", isTunneled,
                proxyState != null ? proxyState.appName : "", proxyRequest, type, getServerName(),
                optimizationLevel, regionHost, regionPort, accessPointId, proxyPreferred);
        context.logMessage(domain);
    }

    @Override
    public ConnectionType getConnectionType() {
        // Uses the type stored by setConnectionInfo and falls back to the context's type while it
        // is null, as it is after open.
        ConnectionType type = connectionType;
        return type == null ? context.getConnectionType() : type;
    }

    /**
     * Copies the current request's headers and body into the pending arrays, clears upstream and
     * starts refilling it. Returns false and leaves upstream untouched when there is no request.
     */
    public boolean stashRequest() {
        HttpRequest currentRequest = request;
        if (currentRequest != null) {
            cachedHeaders = currentRequest.getHeaders().getBytes(TextUtils2.UTF8);
            cachedBody = request.getBody();
            upstream.clearBuffers();
            flushPending();
            return true;
        }
        return false;
    }

    @Override
    public String getRemoteAddressString() {
        InetSocketAddress address = remoteAddress;
        return address == null ? "<unknown>" : address.toString();
    }

    /**
     * Resets the exchange for a resend after a DCP error, then reconnects through detachFromKey. A
     * recycled handler skips the reset but is still detached and reconnected. The error is first
     * reported to the router.
     */
    public synchronized void prepareForRequestRetry(CodedException ex, boolean fallbackToOriginalServer,
            SelectionKey key) {
        logger.debug("id={}, prepareForRequestRetry: fallbackToOriginalServer={}, key={}",
                Integer.valueOf(connectionId), Boolean.valueOf(fallbackToOriginalServer), key);
        if (recycled) {
            logger.warn("prepareForRequestRetry: already recycled");
        } else {
            // In PROXY mode a CONNECT that falls back to the origin is no longer treated as a
            // tunnel.
            if (connectionMode == TunnelType.PROXY && isConnectRequest() && fallbackToOriginalServer) {
                tunneled = false;
            }
            ((CacheRequestRouter) proxyManager).handleDcpError(ex);
            // Partial response data is dropped and needsRetry is set on the connection state.
            downstream.clearBuffers();
            response = null;
            ((ClientConnection) state).needsRetry = true;
            // Fallback turns the DCP off and points remoteAddress back at the origin for the
            // reconnect. A retry through the DCP clears dcpErrorHandled so that the next DCP
            // response is checked again.
            if (fallbackToOriginalServer) {
                setDcpState(Boolean.FALSE, null);
                remoteAddress = originalServerAddress;
            } else {
                dcpErrorHandled = false;
            }
            // A fresh SSL session is built on the next channel.
            sslSession = null;
        }
        detachFromKey(key);
    }

    @Override
    public String getHost() {
        String host = hostName;
        if (host != null) {
            return host;
        }
        HttpMessage message = request;
        if (message != null) {
            Headers headers = message.headers;
            if (headers != null) {
                return hostName = headers.getFirstValue(Headers.HeaderName.HOST);
            }
        }
        return null;
    }

    public void setBondMode(DomainStatisticTable.BondingMode bond) {
        logger.debug("LB: next bonding mode {}", bond);
        bondMode = bond;
    }

    /**
     * sawData is reset only when the connected state actually changes.
     */
    public void setConnected(boolean connected) {
        logger.debug("id={} setConnected: {}", Integer.valueOf(connectionId), Boolean.valueOf(connected));
        if (connected != this.connected) {
            sawData = false;
        }
        this.connected = connected;
    }

    @Override
    public Long getDeadline() {
        Long blockedTrafficTimeout;
        BlockedTrafficDetectionConfig config;
        long overrideTimeout;
        if (tunneled && (config = context.getBlockedTrafficConfig()) != null && config.isEnabled()
                && (overrideTimeout = config.getOverrideHttpsConnectionTimeout()) > 0L) {
            blockedTrafficTimeout = overrideTimeout;
        } else {
            blockedTrafficTimeout = null;
        }
        Integer timeoutMs;
        Long dcpTimeout;
        if (isUsingDcp() && compressing && (timeoutMs = accessibilityTimeoutMs) != null) {
            dcpTimeout = timeoutMs.longValue();
        } else {
            dcpTimeout = null;
        }
        Long blockedLimit = blockedTrafficTimeout == null ? Long.valueOf(Long.MAX_VALUE) : blockedTrafficTimeout;
        Long dcpLimit = dcpTimeout == null ? Long.valueOf(Long.MAX_VALUE) : dcpTimeout;
        Long selectedTimeout = Math.min(blockedLimit.longValue(), dcpLimit.longValue());
        return selectedTimeout.longValue() != Long.MAX_VALUE ? selectedTimeout : null;
    }

    /** True when a connect is under way and the deadline from getDeadline (ms) has passed since it started. */
    public boolean isConnectionTimedOut() {
        Long deadline = getDeadline();
        return deadline != null && connectStartTime != 0L && System.currentTimeMillis() - connectStartTime > deadline;
    }

    /**
     * Runs a complete TLS handshake on ourKey's channel and checks the peer name for the MITM
     * detector. Throws SSLHandshakeException when the loop ends in any state other than FINISHED.
     */
    public void performSslHandshake() throws IOException, NoSuchAlgorithmException {
        logger.debug("SSL_Request, starting new session");
        sslSession = new SslClient(mitmDetector, context.getSession().getBoolean(PrefKey.MITM_SIMULATE));
        // Leftover bytes in downstream are discarded before the new session starts.
        downstream.reset();
        // A secure DCP connection verifies the proxy host and port from the DCP config. Any other
        // connection uses the context's description of remoteAddress and its port.
        if (isSecureDcp()) {
            DataCompressionProxyForwardingConfig config = getDcpConfig2();
            sslSession.configure(config.getProxyHostname(), config.getProxyPort());
        } else {
            logger.debug("SSL_Request, before init, address={}", remoteAddress);
            sslSession.configure(context.describeAddress(remoteAddress), remoteAddress.getPort());
        }
        String serverNameIndication = sni;
        if (serverNameIndication != null) {
            context.setupSslEngine(sslSession.engine, serverNameIndication);
        }
        logger.debug("SSL_Request, handshaking");
        HostnameVerifier verifier;
        // WrappedException acts as control flow here: when there is no SNI or no callbacks,
        // the platform default verifier is used.
        try {
            String sniHost = sni;
            ClientConnection connectionState = (ClientConnection) state;
            HttpConnection stateAuthenticator;
            if (sniHost == null || (stateAuthenticator = connectionState.responseCache) == null) {
                throw new WrappedException("No auth, use default verifier");
            }
            verifier = stateAuthenticator.getHostnameVerifier(sniHost);
        } catch (WrappedException ex) {
            verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        SslClient session = sslSession;
        SelectionKey key = ourKey;
        session.key = key;
        SocketChannel channel = (SocketChannel) key.channel();
        // netBuffer collects bytes read from the socket, unwrapBuffer receives unwrapped output,
        // and wrapBuffer holds outgoing handshake records. appBuffer is an empty source for wrap.
        ByteBuffer appBuffer = ByteBuffer.allocate(session.engine.getSession().getApplicationBufferSize());
        ByteBuffer wrapBuffer = ByteBuffer.allocate(session.packetBufferSize());
        ByteBuffer unwrapBuffer = ByteBuffer.allocate(session.packetBufferSize());
        ByteBuffer netBuffer = ByteBuffer.allocate(session.packetBufferSize());
        session.engine.beginHandshake();
        SSLEngineResult.HandshakeStatus handshakeStatus = session.engine.getHandshakeStatus();
        // The loop ends when the engine reports FINISHED or NOT_HANDSHAKING, or through the
        // labelled breaks on end of stream or a CLOSED result.
        handshake:
        while (true) {
            if (handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED
                    || handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                if (handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED) {
                    // netBuffer is in fill mode here. Flipping it exposes any bytes read past the
                    // last handshake record, which are unwrapped once and logged.
                    if (netBuffer.remaining() > 0) {
                        netBuffer.flip();
                        SSLEngineResult result = session.engine.unwrap(netBuffer, unwrapBuffer);
                        SslClient.LOG.warn("Unwrap after handshake consumed={}, produced={}, status={}, handshake={}",
                                Integer.valueOf(result.bytesConsumed()), Integer.valueOf(result.bytesProduced()),
                                result.getStatus(), result.getHandshakeStatus());
                    }
                    SSLSession handshakeSession = session.engine.getSession();
                    SslClient.LOG.debug("handshake finished cipher suite: {} hostname: {} session host: {} session principal: {}",
                            handshakeSession.getCipherSuite(), session.hostname, handshakeSession.getPeerHost(),
                            handshakeSession.getPeerPrincipal().toString());
                    String expectedHost;
                    // The simulation preference replaces the expected hostname with a fixed
                    // literal address, so the verifier compares the session against that literal.
                    if (session.simulateMitm) {
                        expectedHost = "203.0.113.10";
                    } else {
                        expectedHost = session.hostname;
                    }
                    AbstractCacheListener detector = (AbstractCacheListener) session.listener;
                    // A MITM is reported only when the detector verifies names, has not reported
                    // yet, is not awaiting a response, is active, its state is not stored, and the
                    // verifier rejects the session.
                    if (detector.verifyMitm && !detector.mitmReported && !detector.awaitingResponse
                            && detector.active && !detector.state.stored
                            && !verifier.verify(expectedHost, handshakeSession)) {
                        AbstractCacheListener listener = (AbstractCacheListener) session.listener;
                        Logger log = AbstractCacheListener.logger;
                        log.warn("onMITMDetected: hostName verification failed, expected={}", expectedHost);
                        if (!listener.state.stored && !listener.awaitingResponse) {
                            listener.onMitmDetected();
                        } else {
                            log.warn("MITM SSID is allowed or currently waiting on response");
                        }
                    }
                }
                break;
            }
            switch (handshakeStatus) {
                case NEED_TASK:
                    session.runDelegatedTasks(key);
                    handshakeStatus = session.engine.getHandshakeStatus();
                    break;
                case NEED_UNWRAP: {
                    // A read of -1 closes the outbound side and ends the loop. A read of 0 unwraps
                    // whatever is already buffered and the loop repeats.
                    int bytesRead = channel.read(netBuffer);
                    if (bytesRead > 0) {
                        SslClient.LOG.trace("read {}", Integer.valueOf(bytesRead));
                    }
                    if (bytesRead < 0) {
                        session.engine.closeOutbound();
                        break handshake;
                    }
                    netBuffer.flip();
                    SSLEngineResult result = session.engine.unwrap(netBuffer, unwrapBuffer);
                    if (result.bytesConsumed() > 0 || result.bytesProduced() > 0) {
                        SslClient.LOG.trace("Unwrap consumed={}, produced={}, status={}, handshake={}",
                                Integer.valueOf(result.bytesConsumed()), Integer.valueOf(result.bytesProduced()),
                                result.getStatus(), result.getHandshakeStatus());
                    }
                    // compact keeps unconsumed bytes at the front so that the next read appends to
                    // them.
                    netBuffer.compact();
                    handshakeStatus = result.getHandshakeStatus();
                    switch (result.getStatus()) {
                        case BUFFER_UNDERFLOW:
                            // On underflow, if the session's packet buffer size now exceeds
                            // unwrapBuffer's capacity, netBuffer is copied into a buffer of that
                            // size. In both cases the loop reads again.
                            if (session.packetBufferSize() > unwrapBuffer.capacity()) {
                                ByteBuffer larger = ByteBuffer.allocate(session.packetBufferSize());
                                netBuffer.flip();
                                larger.put(netBuffer);
                                netBuffer = larger;
                            }
                            break;
                        case CLOSED:
                            session.engine.closeInbound();
                            session.engine.closeOutbound();
                            break handshake;
                        case OK:
                            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                                session.runDelegatedTasks(key);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case NEED_WRAP: {
                    wrapBuffer.clear();
                    SSLEngineResult result = session.engine.wrap(appBuffer, wrapBuffer);
                    SslClient.LOG.trace("Wrap consumed={}, produced={}, status={}, handshake={}",
                            Integer.valueOf(result.bytesConsumed()), Integer.valueOf(result.bytesProduced()),
                            result.getStatus(), result.getHandshakeStatus());
                    handshakeStatus = result.getHandshakeStatus();
                    switch (result.getStatus()) {
                        case CLOSED:
                            session.engine.closeInbound();
                            session.engine.closeOutbound();
                            break handshake;
                        case OK:
                            // Handshake wraps carry no application data. Limiting appBuffer to 0
                            // keeps later wraps from taking bytes from it.
                            appBuffer.limit(0);
                            wrapBuffer.flip();
                            while (wrapBuffer.hasRemaining()) {
                                // Each wrapped record is written out completely before the
                                // handshake continues.
                                int written = channel.write(wrapBuffer);
                                SslClient.LOG.trace("wrote {}", Integer.valueOf(written));
                                if (written < 0) {
                                    channel.close();
                                }
                            }
                            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                                session.runDelegatedTasks(key);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED) {
            throw new SSLHandshakeException("Handshake failed: " + handshakeStatus);
        }
        logger.debug("SSL_Request, handshaking complete");
        // A finished handshake resets the consecutive SSL error count used in onReadable.
        errorCount = 0;
    }

    /**
     * Closes and detaches the current channel so that a retry can connect again. ourKey must be
     * set. With reset, upstream returns to its recorded checkpoint so the request bytes can be
     * resent; an NPE during the rewind is logged and ignored.
     */
    public void closeConnection(boolean reset) {
        setConnected(false);
        if (reset) {
            try {
                SslBufferStream buffer = upstream;
                if (buffer != null) {
                    buffer.restoreCheckpoint();
                }
            } catch (NullPointerException err) {
                logger.warn("bufferUpstream rewind NPE", err);
            }
        }
        channelPool.close(ourKey.channel());
        ourKey.attach(null);
    }

    @Override
    public void onBodyComplete(HttpResponse resp, int length) {
        // Marks the pipelined request on the connection state as complete; nothing else is done at
        // body end.
        if (((ClientConnection) state).hasPipelinedRequests()) {
            logger.debug("Pipelined request: complete");
            ClientConnection connectionState = (ClientConnection) state;
            connectionState.logger.debug("Pipelined request: complete");
            connectionState.pipelinedComplete = true;
        }
    }

    /**
     * Throws ClosedChannelException once the server quota is active and exactly 0 bytes remain.
     * onReadable then handles it like a closed channel. A database error while reading the quota
     * counts as not reached.
     */
    public void checkQuota() throws IOException {
        CacheRequestRouter manager = (CacheRequestRouter) proxyManager;
        boolean reachedQuota = false;
        try {
            if (manager.serverQuotaActive && manager.config.getSocketSettings().getQuotaRemaining() == 0L) {
                reachedQuota = true;
            }
        } catch (SQLException e) {
            CacheRequestRouter.logger.warn("Error getting server quota", e);
        }
        CacheRequestRouter.logger.debug("reachedQuota={}", Boolean.valueOf(reachedQuota));
        if (reachedQuota) {
            logger.warn("max allowed no. of bytes from/to the server reached.");
            throw new ClosedChannelException();
        }
    }

    /**
     * Returns the request signed by the callbacks. When not authorized, not ready, or signing
     * fails, the second argument is returned unchanged, which callers may pass as null.
     */
    public HttpRequest applyAuthHeader(HttpRequest newRequest, HttpRequest connectRequest) {
        boolean authorized = isAuthorizedForDcp();
        if (authorized) {
            HttpConnection currentAuthenticator = callbacks;
            if (currentAuthenticator != null && currentAuthenticator.isConnected() && newRequest != null) {
                try {
                    connectRequest = callbacks.prepareRequest(newRequest, authorized, getRemoteHost());
                } catch (WrappedException e) {
                    // keep the request passed in
                }
            }
        }
        return connectRequest;
    }

    @Override
    public void open(int id, ResponseListener listener, SslBufferStream input, SslBufferStream output,
            HttpRequest request, InetSocketAddress requestHostAndPort, SelectionKey key,
            HttpConnection httpConnection, boolean tunneled, boolean proxyRequest, boolean throttled,
            boolean retryable, DomainStatisticTable.BondingMode bondMode, boolean doubleTap) {
        state = listener;
        ClientConnection connectionState = (ClientConnection) listener;
        connectionState.pendingCheck = null;
        connectionState.throttleLogged = false;
        recycled = false;
        connectionId = id;
        // Logger named after the class and id, for example "PassThroughHandler7" for id 7.
        Logger handlerLogger = LoggerProvider.INSTANCE.getLogger(PassThroughHandler.class.getSimpleName() + id);
        logger = handlerLogger;
        state = listener;
        // Unread bytes left in the incoming buffer from an earlier use are discarded.
        if (input.remaining() > 0) {
            if (handlerLogger.isDebugEnabled()) {
                handlerLogger.debug("Leftover data in bufferUpstream (bufferUpstream.getRemainingData="
                        + input.remaining() + "), resetting");
            }
            input.reset();
        }
        downstream = input;
        upstream = output;
        this.request = request;
        // Fills hostName from the Host header when it is not yet known. getSelectionKey nulls it
        // on recycle.
        if (hostName == null && request != null) {
            getHost();
        }
        // A null address makes register derive host and port from the request.
        remoteAddress = requestHostAndPort;
        callbacks = httpConnection;
        if (httpConnection != null) {
            // release() is called on the callbacks right after it is stored. The handler keeps
            // and uses the reference.
            httpConnection.release();
        }
        // validated and securingBytes go back to null so that authorization and the SSL setting
        // are evaluated again for this exchange.
        validated = null;
        bytesIn = 0L;
        bytesOut = 0L;
        bytesInFromCache = 0L;
        bytesOutFromCache = 0L;
        statsUpdated = false;
        bytesInEncrypted = 0L;
        bytesOutEncrypted = 0L;
        bytesInNonEncrypted = 0L;
        bytesOutNonEncrypted = 0L;
        getRequest = false;
        securingBytes = null;
        connectStartTime = 0L;
        connectedTime = 0L;
        this.tunneled = tunneled;
        errorTracker.onStateChanged(tunneled);
        this.proxyRequest = proxyRequest;
        isSwf = false;
        requestStart = 0L;
        startTime = 0L;
        // Undecided DCP state lets register run its forwarding check.
        setDcpState(null, null);
        dcpErrorHandled = false;
        dcpConfig = null;
        originalServerAddress = null;
        response = null;
        SelectionKey previousKey = ourKey;
        if (previousKey != null && previousKey.channel() != null && ourKey.channel().isOpen() && key != null
                && ourKey.channel() != key.channel() && ourKey.attachment() == null) {
            logger.warn("Leaking key2: was {} now {}", ourKey.channel(), key.channel());
        }
        ourKey = key;
        logger.debug("initResponseParser: ourKey={}", key);
        connectionClosed = false;
        pendingSslUnwrap = false;
        sleepMillis = 0L;
        minVideoSizeThreshold = MoboConfigInstance.get().getGlobal().getMinVideoSizeThreshold();
        this.throttled = throttled;
        errorTracker.onConfigChanged(context.getBlockedTrafficConfig());
        awaitingConnectResponse = false;
        connectResponse = null;
        // cellularForwardingEnabled is taken from whether the stream factory reports a metered
        // network.
        cellularForwardingEnabled = context.getStreamFactory().isMetered();
        headersParsed = false;
        // A null type makes getConnectionType follow the context until setConnectionInfo stores
        // one.
        connectionType = null;
        sawData = false;
        this.retryable = retryable;
        this.doubleTap = doubleTap;
        bondingEnabled = true;
        if (doubleTap) {
            logger.debug("DT: id={} initializing doubletap handler", Integer.valueOf(id));
        }
        this.bondMode = bondMode;
        pendingStatCount = 0;
        statsFlagA = false;
        statsFlagB = false;
        // Start the clock
        setRequestStart(System.currentTimeMillis());
        // requestStart is also the reference time for the DCP timeout check in getSelectionKey.
        if (logger.isDebugEnabled()) {
            logger.debug("PassThroughHandler.initResponseParser: startSampling key={} minVideoSize={}", ourKey,
                    Long.valueOf(minVideoSizeThreshold));
        }
        sni = null;
        blocked = false;
    }

    /**
     * The config's compressing flag and accessibility timeout are taken only when DCP is TRUE and
     * a config is given. setDcpState(TRUE, null) therefore routes through the DCP with compressing
     * off and no timeout.
     */
    public void setDcpState(Boolean usingDcp, DataCompressionProxyForwardingConfig config) {
        usingDataCompressionProxy = usingDcp;
        if (isUsingDcp() && config != null) {
            compressing = config.isCompressing();
            accessibilityTimeoutMs = config.getAccessibilityTestTimeoutMS();
        } else {
            compressing = false;
            accessibilityTimeoutMs = null;
        }
    }

    @Override
    public boolean isTunneled() {
        return tunneled;
    }

    /**
     * After a DCP auth challenge, signs the request again from the cached challenge and resends
     * it. Returns true when retried, or when the callbacks isn't ready, which skips
     * handleDcpResponse. Returns false when the DCP response should be checked.
     */
    public boolean tryAuthRetry() throws IOException {
        if (!callbacks.isConnected()) {
            return true;
        }
        // Retries only for a DCP response with the chunked flag that the callbacks accept as a
        // challenge.
        if (isUsingDcp() && isResponseFlagged() && callbacks.readResponse(response)) {
            // The null second argument makes a failed signing return null, which leads to the
            // error log and false.
            HttpRequest newRequest = applyAuthHeader(request, null);
            if (newRequest != null) {
                request = newRequest;
                // The challenge response is dropped so the client never receives it, and
                // sendCachedHeaders refills upstream with the signed request.
                downstream.clearBuffers();
                response = null;
                sendCachedHeaders();
                return true;
            }
            logger.error("failed to create an authentication header from challenge response={} authenticatorContext={}",
                    response, JsonUtils.redact(callbacks.toString()));
        }
        return false;
    }

    @Override
    public void writeRequest(SslBufferStream data) {
        Exchange.ExchangeStats source = responseSource;
        if (source != null) {
            headersParsed = false;
            if (source.isCached()) {
                long consumed = responseSource.getBytesSent(data);
                state.onProgress(consumed);
                headersParsed = true;
            }
        }
        try {
            logger.debug("Updating ops to receive more data from server channel");
            updateInterestOps();
        } catch (Exception e) {
            logger.warn("Error updating ops", e);
        }
    }

    /**
     * Reports the counted traffic of the current request to statsReporter and resets the counters
     * for the next one. It is called on recycle and, for tunnels, from flushStatsIfReady. The
     * bandwidth overlay text is refreshed on every call.
     */
    public void updateStats2() {
        Exchange.ExchangeStats source = responseSource;
        // Cache counts are copied from the response source only until the first report of the
        // exchange.
        if (source != null && !statsUpdated) {
            bytesInFromCache = source.getElapsedTime();
            bytesOutFromCache = responseSource.getBytesReceived();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateStats: statSourceFqn={}, bytesIn={}, bytesOut={}, bytesInFromCache={}, bytesOutFromCache={}, bytesInEncrypted={}, bytesOutEncrypted={}",
                    getRemoteHost(), Long.valueOf(bytesIn), Long.valueOf(bytesOut), Long.valueOf(bytesInFromCache),
                    Long.valueOf(bytesOutFromCache), Long.valueOf(bytesInEncrypted), Long.valueOf(bytesOutEncrypted));
        }
        // Nothing is written when all six counters in this test are zero; the non-encrypted
        // counters do not count toward it.
        if (bytesOut > 0L || bytesIn > 0L || bytesOutFromCache > 0L || bytesInFromCache > 0L || bytesInEncrypted > 0L
                || bytesOutEncrypted > 0L) {
            boolean writeToDb = true;
            HttpRequest currentRequest = request;
            if (currentRequest != null) {
                HttpRequest.RequestLine requestLine = currentRequest.requestLine;
                String host = currentRequest.headers.getFirstValue(Headers.HeaderName.HOST);
                String method;
                // HEAD requests to a host without a dot are left out of the stats. For example
                // Host "intranet" matches ^[^.]+$ and is skipped, while "example.com" is kept.
                if (requestLine != null && (method = requestLine.method) != null && method.equalsIgnoreCase("HEAD")
                        && host != null && Pattern.matches("^[^.]+$", host)) {
                    logger.info("Head request will not be added to the stats: " + request.requestLine);
                    writeToDb = false;
                }
            }
            if (writeToDb) {
                HttpMessage message = request;
                String domain;
                String fullUrl;
                // A tunnel with no parsed request reports its hostName, or the placeholder string,
                // as the domain, and the placeholder as the URL.
                if (message == null) {
                    domain = hostName;
                    if (domain == null) {
                        domain = "!!HTTPS ON VPN!!";
                    }
                    fullUrl = "!!HTTPS ON VPN!!";
                } else {
                    domain = message.headers.getFirstValue(Headers.HeaderName.HOST);
                    fullUrl = request.requestLine.fullUrl;
                }
                long startTime = requestStart;
                long endTime = startTime;
                // A zero start time is replaced by the current time, and requestStart is reset
                // along with it.
                if (startTime == 0L || endTime == 0L) {
                    long current = System.currentTimeMillis();
                    logger.warn("can't calculate time for this request, startTime: " + startTime + ", endTime: " + endTime);
                    setRequestStart(current);
                    startTime = current;
                }
                long delta = endTime - startTime;
                long requestTimeMinusSleep = delta - sleepMillis;
                if (logger.isDebugEnabled()) {
                    long now = System.currentTimeMillis();
                    logger.debug("updateStats() - domain: " + domain + " OptimizationLevel: " + getRetryCount()
                            + " ServerRegion: "
                            + (isUsingDcp() && connectAddress != null ? ((InetSocketAddress) connectAddress).getHostName() : "")
                            + " connectionType: " + getConnectionType() + " networkAccessPointID: " + networkAccessPointId
                            + " bondMode: " + bondMode + " statSourceFqn: " + getRemoteHost() + "\ntimes: now " + now
                            + " start " + (startTime - now) + " end " + (endTime - now) + " req " + delta + " sleep "
                            + sleepMillis);
                }
                String serverRegion;
                int port;
                boolean usingServerRegion;
                SocketAddress address;
                // The DCP region host and port are reported only when the DCP is in use and a
                // connect address exists.
                if (isUsingDcp() && (address = connectAddress) != null) {
                    serverRegion = ((InetSocketAddress) address).getHostName();
                    port = ((InetSocketAddress) connectAddress).getPort();
                    usingServerRegion = true;
                } else {
                    serverRegion = "";
                    port = 0;
                    usingServerRegion = false;
                }
                // Referer fallback order: the connection state's referer, then the host, then the
                // host string of the original server, then the host string of remoteAddress.
                // NoSuchMethodError is swallowed where getHostString is missing.
                String referer = ((ClientConnection) state).referer;
                if (referer == null) {
                    referer = getHost();
                    if (referer == null) {
                        try {
                            InetSocketAddress original = originalServerAddress;
                            if (original != null) {
                                referer = original.getHostString();
                            } else {
                                InetSocketAddress remote = remoteAddress;
                                if (remote != null) {
                                    referer = remote.getHostString();
                                }
                            }
                        } catch (NoSuchMethodError e) {
                            // getHostString is missing on some platforms
                        }
                    }
                }
                boolean isThrottledRequest;
                int requestQuality;
                long videoSavings;
                int throttledFlag;
                // A rate limit yields a quality in kbps from bytes per second, for example 250000
                // B/s * 8 / 1000 = 2000. A limited non-tunnel off WIFI instead reports quality 0
                // with the flag 0.
                if (((ClientConnection) state).getMaxBytesPerSecond() > 0) {
                    if (!tunneled && !getConnectionType().equals(ConnectionType.WIFI)) {
                        requestQuality = 0;
                        isThrottledRequest = true;
                        throttledFlag = 0;
                    } else {
                        requestQuality = ((ClientConnection) state).getMaxBytesPerSecond() * 8 / 1000;
                        // With the quality path, the request counts as throttled video only when
                        // more bytes arrived than minVideoSizeThreshold.
                        isThrottledRequest = bytesIn > minVideoSizeThreshold;
                        throttledFlag = 1;
                    }
                    // Video savings are computed only for a throttled handler whose request
                    // qualifies. They come from the current throttle rule's bitrates, the rate
                    // limit, the overall speed and bytesIn.
                    if (throttled && isThrottledRequest) {
                        CacheService2 cacheService = context.getRequestContext();
                        ClientConnection connectionState = (ClientConnection) state;
                        videoSavings = cacheService.computeEvictionTarget(connectionState.throttle.throttleRule.bitrates,
                                connectionState.getMaxBytesPerSecond(), context.getProxyConfig().getOverallSpeed(), bytesIn);
                        if (logger.isDebugEnabled()) {
                            logger.debug("videoSavings() - domain={}, statSourceFqn={}, bytesIn={}, maxBps {}, downloadKBits/s {}, minVidThreshold: {}",
                                    domain, getRemoteHost(), Long.valueOf(bytesIn),
                                    Integer.valueOf(((ClientConnection) state).getMaxBytesPerSecond()),
                                    Double.valueOf(context.getProxyConfig().getOverallSpeed()),
                                    Long.valueOf(minVideoSizeThreshold));
                        }
                        requestQuality = ((ClientConnection) state).getMaxBytesPerSecond() * 8 / 1000;
                        throttledFlag = 1;
                    } else {
                        videoSavings = 0L;
                    }
                } else {
                    isThrottledRequest = true;
                    videoSavings = 0L;
                    throttledFlag = 0;
                    requestQuality = 0;
                }
                CompressionProxyState proxyState = network;
                String statSource = proxyState == null ? "" : proxyState.appName;
                if (logger.isDebugEnabled()) {
                    logger.debug("updateStats() - domain={}, statSourceFqn={}, bytesIn={}, bytesInEncrypted={}, requestTime={}, throttledRequest?={}, networkAccessPointId={}",
                            domain, getRemoteHost(), Long.valueOf(bytesIn), Long.valueOf(bytesInEncrypted),
                            Long.valueOf(requestTimeMinusSleep), Boolean.valueOf(throttled && isThrottledRequest),
                            Long.valueOf(networkAccessPointId));
                }
                StatusReporter reporter = statsReporter;
                String statSourceFqn = getRemoteHost();
                String appName = getRemoteName();
                long bytesOutTotal = bytesOut;
                long bytesOutCached = bytesOutFromCache;
                long bytesInTotal = bytesIn;
                long bytesInCached = bytesInFromCache;
                boolean isGetRequest = getRequest;
                boolean isTunneled = tunneled;
                boolean isProxyRequest = proxyRequest;
                ConnectionType type = getConnectionType();
                String name = getServerName();
                int level = optimizationLevel;
                HttpMessage currentResponse;
                String originalLength;
                Long originalContentLength;
                // Reads the original length the DCP reports in ORIGINAL_CONTENT_LENGTH.
                // Long.valueOf throws NumberFormatException on a non-numeric value.
                if (compressing && (currentResponse = response) != null
                        && (originalLength = currentResponse.headers.getFirstValue(Headers.HeaderName.ORIGINAL_CONTENT_LENGTH)) != null) {
                    originalContentLength = Long.valueOf(originalLength);
                } else {
                    originalContentLength = null;
                }
                HttpResponse dcpResponse;
                Long compressionSavings;
                if (compressing && isResponseFlagged() && (dcpResponse = response).statusLine != null
                        && dcpResponse.headers != null) {
                    // Savings are bytesIn minus the formatted header length, floored at 0. For
                    // example 1000 bytes in with 300 header characters gives 700, and 200 bytes in
                    // gives 0.
                    long bytesReceivedOverCellular = bytesIn - dcpResponse.formatHeaders().length();
                    compressionSavings = bytesReceivedOverCellular < 0L ? 0L : bytesReceivedOverCellular;
                } else {
                    compressionSavings = null;
                }
                long bytesInEncryptedTotal = bytesInEncrypted;
                long bytesOutEncryptedTotal = bytesOutEncrypted;
                long bytesInNonEncryptedTotal = bytesInNonEncrypted;
                long bytesOutNonEncryptedTotal = bytesOutNonEncrypted;
                boolean isCompressing = compressing;
                PreferencesApi prefs = context.getSession();
                int dnsFilterLevel;
                // With DNS_USE_SAFE_DNS on, the level is the enabled config id plus 100 (id 2
                // gives 102), or -1 when the configured level is invalid. Otherwise it is the
                // blacklist level when the blacklist is enabled, and CATEGORY_NONE's value when it
                // is not.
                if (prefs.getBoolean(PrefKey.DNS_USE_SAFE_DNS)) {
                    try {
                        dnsFilterLevel = MoboConfigInstance.get().getGlobal().getDns()
                                .getEnabledConfigId(prefs.getString(PrefKey.DNS_SAFE_DNS_LEVEL)) + 100;
                    } catch (WrappedException e) {
                        Diagnostics.assertWithMessage(false, "Invalid level: " + prefs.getString(PrefKey.DNS_SAFE_DNS_LEVEL));
                        dnsFilterLevel = -1;
                    }
                } else {
                    dnsFilterLevel = prefs.getBoolean(PrefKey.BLACKLIST_ENABLED) ? prefs.getInt(PrefKey.BLACKLIST_LEVEL)
                            : BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue();
                }
                reporter.saveStatusReport(statSourceFqn, appName, referer, domain, fullUrl, bytesOutTotal, bytesOutCached,
                        bytesInTotal, bytesInCached, isGetRequest, isTunneled, statSource, isProxyRequest, type, name,
                        false, level, serverRegion, port, false, requestTimeMinusSleep, originalContentLength,
                        compressionSavings, bytesInEncryptedTotal, bytesOutEncryptedTotal, bytesInNonEncryptedTotal,
                        bytesOutNonEncryptedTotal, usingServerRegion, isCompressing, throttledFlag, videoSavings,
                        requestQuality, dnsFilterLevel, 0L, 0L, networkAccessPointId, parentConnectionType,
                        statsReported, proxyPreferred, bondMode, pendingStatCount, statsFlagA, statsFlagB, blocked);
                // The pending stat count and both flags describe only the request just written, so
                // they are reset after the report.
                pendingStatCount = 0;
                statsFlagA = false;
                statsFlagB = false;
            }
            statsReported = false;
            if (request != null && logger.isDebugEnabled()) {
                String requestLine = request.requestLine.toString().replace("\r\n", "");
                logger.debug(request.headers.getFirstValue(Headers.HeaderName.HOST) + "," + requestLine + ",false," + bytesIn);
            }
            // Counters are zeroed and statsUpdated set, so a later report covers only new traffic
            // and does not copy the cache counts again. The request clock and sleep time restart
            // here.
            bytesOut = 0L;
            bytesIn = 0L;
            bytesOutFromCache = 0L;
            bytesInFromCache = 0L;
            bytesInEncrypted = 0L;
            bytesOutEncrypted = 0L;
            bytesInNonEncrypted = 0L;
            bytesOutNonEncrypted = 0L;
            statsUpdated = true;
            startTime = requestStart = System.currentTimeMillis();
            sleepMillis = 0L;
            // Bonding outcomes found by checkBondingState are stored against the current SSID
            // token.
            if (accelerated || deadZone) {
                AgentSettingsStore prefsStore = ssidPrefs;
                if (prefsStore != null) {
                    String currentSSID = prefsStore.getToken();
                    logger.debug("Set SSID currentSSID={} accelerated/deadzone={}/{}", currentSSID,
                            Boolean.valueOf(accelerated), Boolean.valueOf(deadZone));
                    ssidPrefs.putFlags(currentSSID, accelerated, deadZone);
                } else {
                    logger.error("ssidPrefs is null, cannot update boosted count for current SSID");
                }
            }
        }
        if (context.getSession().getBoolean(PrefKey.SHOW_BANDWIDTH_OVERLAY)) {
            double connKbps = context.getProxyConfig().getOverallSpeed();
            double wifiKbps = context.getProxyConfig().getAverageSpeed(ConnectionType.WIFI);
            double cellKbps = context.getProxyConfig().getAverageSpeed(ConnectionType.CELLULAR);
            overlayNotifier.setTarget("kbps (conn): " + (int) connKbps + "\nkbps (wifi): " + (int) wifiKbps
                    + "\nkbps (cell): " + (int) cellKbps);
        }
    }

    @Override
    public void onReadable(SelectionKey selectionKey) throws IOException {
        try {
            if (!selectionKey.isValid()) {
                logger.debug("PassThroughHandler.process Key in NOT VALID! key={}", selectionKey);
            } else {
                // Handles data already unwrapped by an earlier SSL read without reading the
                // socket. The flag is cleared first so that handleUnwrapResult can set it again if
                // more is left.
                if (pendingSslUnwrap && needsEncryption() && sslSession != null) {
                    // We were waiting on more encrypted data
                    if (logger.isDebugEnabled()) {
                        logger.debug("Unwrapping more encrypted data");
                    }
                    pendingSslUnwrap = false;
                    int bytesRead = downstream.readSslChecked(null, sslSession, logger, connectionId, remoteAddress,
                            errorTracker);
                    errorCount = 0;
                    logger.warn("SSL id=" + connectionId + ", read=" + bytesRead);
                    if (logger.isTraceEnabled()) {
                        logger.trace("SSL <- id=" + connectionId + ", read=" + bytesRead);
                    }
                    handleUnwrapResult(bytesRead, selectionKey);
                    if (bytesRead != -1) {
                        hasReadData = true;
                        if (logger.isDebugEnabled()) {
                            logger.debug("unwrappingData - Incrementing bytesInEncrypted by {}, SSL <- id= {}, from={}",
                                    Integer.valueOf(bytesRead), Integer.valueOf(connectionId), remoteAddress);
                        }
                        // Each counted read is added to the server byte total before the quota
                        // check, then recorded in the counters, then parsed.
                        long count = bytesRead;
                        ((CacheRequestRouter) proxyManager).incrementServerBytes(count);
                        checkQuota();
                        recordBytesIn(count);
                        parseResponseHeaders(downstream);
                        // The DCP response is checked only when callbacks exist and tryAuthRetry
                        // did not resend the request. Without callbacks this path does not call
                        // handleDcpResponse.
                        if (callbacks != null && !tryAuthRetry()) {
                            handleDcpResponse();
                        }
                    }
                } else if (selectionKey != ourKey) {
                    if (selectionKey.isConnectable()) {
                        logger.debug("Key connectable but channel is not ours! Key.channel: " + selectionKey.channel());
                        connectionClosed = true;
                    }
                } else {
                    pendingSslUnwrap = false;
                    SocketChannel channel = (SocketChannel) selectionKey.channel();
                    if (selectionKey.isConnectable()) {
                        // finishConnect returns false while the connect is still pending. TLS is
                        // not started here; it starts on the first write or read that needs it.
                        if (finishConnect(channel)) {
                            if (channel.socket() != null) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Finish connecting " + channel.socket().getLocalSocketAddress() + " to "
                                            + channel.socket().getRemoteSocketAddress());
                                } else {
                                    logger.info("Finish connecting to serverChannel");
                                }
                            }
                            onConnected(true);
                        }
                    } else {
                        if (selectionKey.isWritable()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("key.isWritable, SSL <- id={}, from={}", Integer.valueOf(connectionId),
                                        remoteAddress);
                            }
                            int bytesWrote;
                            if (!needsEncryption()) {
                                // Block detection and the rewind decision run on the outgoing
                                // bytes before the write. For a tunnel, a positive write after a
                                // read also triggers a stats report.
                                prepareBuffer(upstream);
                                bytesWrote = upstream.writeChannelChecked(channel, errorTracker, logger);
                                long count = bytesWrote;
                                flushStatsIfReady(count);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Net -> id=" + connectionId + ", wrote=" + bytesWrote + ", to="
                                            + remoteAddress + ", useDataCompressionProxy=" + isUsingDcp());
                                }
                                // On this plain path, written bytes count toward the server quota
                                // only when isSecuringBytes reports true.
                                if (isSecuringBytes() && bytesWrote != -1) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Incrementing bytesOutNonEncrypted by {}, SSL <- id={}, from={}",
                                                Integer.valueOf(bytesWrote), Integer.valueOf(connectionId), remoteAddress);
                                    }
                                    ((CacheRequestRouter) proxyManager).incrementServerBytes(count);
                                    checkQuota();
                                }
                            } else {
                                // The TLS handshake is started lazily when the first encrypted
                                // write finds no session.
                                if (sslSession == null) {
                                    performSslHandshake();
                                }
                                prepareBuffer(upstream);
                                bytesWrote = upstream.writeSslChecked(selectionKey, sslSession, logger, connectionId,
                                        remoteAddress, errorTracker);
                                errorCount = 0;
                                long count = bytesWrote;
                                flushStatsIfReady(count);
                                if (logger.isTraceEnabled()) {
                                    logger.trace("SSL -> id=" + connectionId + ", wrote=" + bytesWrote + ", to=" + remoteAddress);
                                }
                                if (bytesWrote != -1) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Incrementing bytesOutEncrypted by {}, SSL <- id={}, from={}",
                                                Integer.valueOf(bytesWrote), Integer.valueOf(connectionId), remoteAddress);
                                    }
                                    ((CacheRequestRouter) proxyManager).incrementServerBytes(count);
                                    checkQuota();
                                }
                            }
                            // A write result of -1 shuts down the output side. If input was
                            // already shut down as well, the connection is marked closed.
                            if (bytesWrote == -1) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("wrote -1 on " + channel.socket());
                                }
                                if (channel.socket().isInputShutdown()) {
                                    connectionClosed = true;
                                }
                                channel.socket().shutdownOutput();
                            }
                            recordBytesOut(bytesWrote);
                            // Once upstream is empty, the state's completion callback runs and
                            // interest is recomputed so OP_WRITE is dropped.
                            if (upstream.remaining() == 0) {
                                resetCounters();
                                updateInterestOps();
                            }
                        }
                        if (selectionKey.isReadable()) {
                            int bytesRead;
                            try {
                                // Encrypted reads go through the SSL session, and
                                // handleUnwrapResult decides whether the unwrap branch must run
                                // next.
                                if (needsEncryption()) {
                                    if (sslSession == null) {
                                        performSslHandshake();
                                    }
                                    bytesRead = downstream.readSslFrom(selectionKey, sslSession, logger, connectionId,
                                            remoteAddress);
                                    errorCount = 0;
                                    if (logger.isTraceEnabled()) {
                                        logger.trace("SSL <- id=" + connectionId + ", read=" + bytesRead);
                                    }
                                    handleUnwrapResult(bytesRead, selectionKey);
                                    if (bytesRead != -1) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Incrementing bytesInEncrypted by {}, SSL <- id={}, from={}",
                                                    Integer.valueOf(bytesRead), Integer.valueOf(connectionId), remoteAddress);
                                        }
                                        hasReadData = true;
                                        ((CacheRequestRouter) proxyManager).incrementServerBytes(bytesRead);
                                        checkQuota();
                                    }
                                } else {
                                    bytesRead = downstream.readChannelChecked(channel, errorTracker);
                                    if (logger.isInfoEnabled()) {
                                        logger.debug("Net <- id=" + connectionId + ", read=" + bytesRead + ", from="
                                                + remoteAddress + ", useDataCompressionProxy=" + isUsingDcp());
                                    }
                                    // Every plain read passes through handleConnectResponse.
                                    // Unless a CONNECT reply is awaited, this only turns off
                                    // recording on upstream.
                                    handleConnectResponse(bytesRead);
                                    if (isSecuringBytes() && bytesRead != -1) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Incrementing bytesInNonEncrypted by {}, SSL <- id={}, from={}",
                                                    Integer.valueOf(bytesRead), Integer.valueOf(connectionId), remoteAddress);
                                        }
                                        ((CacheRequestRouter) proxyManager).incrementServerBytes(bytesRead);
                                        checkQuota();
                                    }
                                }
                            } catch (SocketException ex) {
                                // A SocketException during the read is treated like end of stream.
                                bytesRead = -1;
                            }
                            // At end of stream the input side is shut down. If output is already
                            // shut down the connection is marked closed; if request bytes are
                            // still waiting, a warning is logged.
                            if (bytesRead == -1) {
                                if (channel.socket().isOutputShutdown()) {
                                    connectionClosed = true;
                                } else if (upstream.remaining() > 0) {
                                    logger.warn("Server closed input with bufferDownstream: "
                                            + channel.socket().getInetAddress());
                                }
                                channel.socket().shutdownInput();
                            } else {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Incrementing bytesIn={}, id={}, address={}", Integer.valueOf(bytesRead),
                                            Integer.valueOf(connectionId), remoteAddress);
                                }
                                // Count everything that gets sent over the wire
                                recordBytesIn(bytesRead);
                                hasReadData = true;
                                parseResponseHeaders(downstream);
                                if (callbacks != null && !tryAuthRetry()) {
                                    handleDcpResponse();
                                }
                            }
                        }
                    }
                    // Refills upstream from the cached request in case the write above freed
                    // space.
                    flushPending();
                }
                updateInterestOps();
            }
        } catch (NotYetConnectedException e) {
            logger.info("Channel not connected.", e);
        } catch (SSLException e) {
            // SSL errors are tolerated up to 5 in a row; the 6th closes. A handshake failure closes
            // at once. Each successful TLS read or write resets the count.
            if (++errorCount > 5 || e instanceof SSLHandshakeException) {
                connectionClosed = true;
            }
            logger.warn("Error from SSLEngine (error count=" + errorCount + ", connectionClosed=" + connectionClosed + ")", e);
        } catch (IOException ex) {
            // The policy gets first chance to turn any I/O error into a retry with a rewound
            // request.
            if (connectionPolicy.handleError(this, ex, sawData, upstream.isRecording())) {
                logger.warn("Exception " + ex + " handled, resuming");
                closeConnection(true);
            } else if (ex instanceof ClosedChannelException) {
                logger.warn("Channel was closed by client or server (" + ex + ")");
                connectionClosed = true;
            } else if (ex instanceof SSLHandshakeException) {
                logger.warn("Closing: " + ex.getMessage());
                connectionClosed = true;
            } else if (ex instanceof SocketException) {
                logger.info("Socket was closed by client or server (" + ex + ")");
                connectionClosed = true;
            } else {
                logger.error("Could not process: app={} server={}/{} cause={}", getRemoteName(), getHost(),
                        originalServerAddress == null ? remoteAddress : remoteAddress + "->" + originalServerAddress,
                        ex.getMessage());
                crashReporter.reportError(ex);
                // Other I/O errors are reported and close the connection unless the channel is
                // still open, the socket is connected, and the message does not start with "Broken
                // pipe". A "Broken pipe" on an open, connected channel therefore closes it.
                if (!(selectionKey.channel() != null && selectionKey.channel().isOpen()
                        && (!(selectionKey.channel() instanceof SocketChannel)
                        || ((SocketChannel) selectionKey.channel()).isConnected())
                        && (ex.getMessage() == null || !ex.getMessage().startsWith("Broken pipe")))) {
                    connectionClosed = true;
                }
            }
        } catch (CodedException ex) {
            // DCP and proxy failures, including those raised by finishConnect,
            // handleConnectResponse and handleDcpResponse, go to handleDcpError for a retry or
            // origin fallback.
            handleDcpError(ex, selectionKey);
        } catch (TimeoutException2 e) {
            logger.warn("Request refused by provider " + e.getMessage());
            connectionClosed = true;
        } catch (Exception ex) {
            // Any other exception the policy does not take is rethrown wrapped in an IOException.
            if (!connectionPolicy.handleError(this, ex, sawData, upstream.isRecording())) {
                logger.warn("Unexpected error", ex);
                throw new IOException(ex);
            }
            logger.warn("Exception " + ex + " handled, resuming");
            closeConnection(true);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("PassThroughHandler.process done: " + selectionKey);
        }
    }

    /**
     * For tunnels, which have no request/response boundary, stats are reported on the first
     * positive write after a read. For example, a read of 500 bytes followed by a write of 200
     * gives one report, and hasReadData is cleared for the next cycle.
     */
    public boolean flushStatsIfReady(long bytesIo) {
        if (bytesIo > 0L && tunneled && hasReadData) {
            hasReadData = false;
            updateStats2();
            return true;
        }
        return false;
    }

    @Override
    public SelectionKey getSelectionKey() {
        connectionPolicy.onStop(this);
        synchronized (this) {
            if (recycled) {
                logger.info("id={} already recycled", Integer.valueOf(connectionId));
                return null;
            }
            recycled = true;
        }
        DataCompressionProxyForwardingConfig config;
        // A DCP timeout is recorded when bytes were sent but none received, a proxy stood in for
        // the origin, and more time than the config threshold has passed since requestStart.
        boolean dcpTimedOut = bytesOut > 0L && bytesIn <= 0L && hasDifferentOriginalServer()
                && (config = getDcpConfig2()) != null
                && System.currentTimeMillis() - requestStart > config.getTimeoutThresholdMS();
        if (dcpTimedOut) {
            logger.warn("id={} DCP time out did occur, requestStartTime={} bytesOut={} address={} originalServerAddress={}",
                    Integer.valueOf(connectionId), Long.valueOf(requestStart), Long.valueOf(bytesOut), remoteAddress,
                    originalServerAddress);
            ((CacheRequestRouter) proxyManager).handleDcpError(new CodedException("DCP did time out", -1));
        }
        // bytesIn is captured before updateStats2 zeroes it, so the cache handle below is flagged
        // with the real byte count.
        long saveBytesIn = bytesIn;
        updateStats2();
        request = null;
        setConnected(false);
        connectStartTime = 0L;
        connectedTime = 0L;
        ((ClientConnection) state).connectionInfo = bondMode;
        // The bonding mode is handed back to the connection state, where register picks it up
        // again when the channel is reused. The state reference is then cleared.
        state = null;
        isSwf = false;
        response = null;
        SelectionKey tmpKey = ourKey;
        ourKey = null;
        hostName = null;
        downstream = null;
        upstream = null;
        openingDormant = false;
        connectionClosed = true;
        SslClient session = sslSession;
        if (session != null) {
            channelPool.recycle(session);
            sslSession = null;
        }
        Exchange.ExchangeStats source = responseSource;
        if (source != null) {
            source.onRetry(connectionId);
            responseSource = null;
        }
        Exchange.ExchangeListener parser = responseParser;
        if (parser != null) {
            parser.onRetry(connectionId);
            responseParser = null;
        }
        pendingSslUnwrap = false;
        Long handle = cacheHandle;
        if (handle != null) {
            cacheManager.updateFlags(handle, saveBytesIn, false, false, false);
            cacheHandle = null;
        }
        return tmpKey;
    }

    public boolean isUsingDcp() {
        Boolean usingDcp = usingDataCompressionProxy;
        // Both null (undecided) and FALSE count as not using the DCP.
        return usingDcp != null && usingDcp;
    }

    @Override
    public boolean register(Selector selector) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Register");
        }
        // If it's a new request
        if (remoteAddress == null) {
            HttpRequest httpRequest = request;
            Headers headers = httpRequest.headers;
            String swfHost;
            // The MOBO_IS_SSL header marks the request as needing TLS, and its value serves as the
            // host name.
            if (headers != null) {
                swfHost = headers.getFirstValue(Headers.HeaderName.MOBO_IS_SSL);
                if (swfHost != null) {
                    isSwf = true;
                }
            } else {
                swfHost = null;
            }
            HttpRequest.RequestLine requestLine = httpRequest.requestLine;
            InetSocketAddress addr = null;
            if (requestLine == null) {
                logger.error("Requestline null");
            } else if (requestLine.fullUrl == null) {
                logger.error("getUrl null");
            } else {
                if (isSwf && swfHost != null) {
                    hostName = swfHost;
                } else if (headers != null) {
                    hostName = headers.getFirstValue(Headers.HeaderName.HOST);
                }
                // Use the url to determine host name
                if (hostName == null) {
                    hostName = httpRequest.requestLine.fullUrl;
                }
                String hostPort = hostName;
                if (hostPort != null) {
                    String[] parts = hostPort.split(":");
                    String[] urlParts = httpRequest.requestLine.fullUrl.split(":");
                    int port = 80;
                    if (parts.length > 1) {
                        // Port part of host name in request
                        try {
                            hostName = parts[0];
                            port = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException ex) {
                            // keep the default port
                        }
                    } else if (urlParts.length > 2) {
                        // Port part of the request
                        try {
                            URL url = new URL(httpRequest.requestLine.fullUrl);
                            port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                        } catch (MalformedURLException ex) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Can't parse port: " + httpRequest.getHeaders(), ex);
                            }
                        }
                    } else if (urlParts.length > 1 && !urlParts[0].equalsIgnoreCase("http")) {
                        try {
                            port = Integer.parseInt(urlParts[1]);
                        } catch (NumberFormatException ex) {
                            // keep the default port
                        }
                    }
                    try {
                        // The InetSocketAddress constructor attempts name resolution. Any failure
                        // is logged and leaves the address null.
                        addr = new InetSocketAddress(hostName, port);
                        logger.debug("HTTP Request: host={} isSWF={} request={}", hostName, Boolean.valueOf(isSwf),
                                logger.isTraceEnabled() ? httpRequest : httpRequest.requestLine);
                        context.recordConnection(((ConnectionInfo) state).getLocalPort(),
                                ((ConnectionInfo) state).getLocalAddress2(), addr, httpRequest);
                    } catch (Exception ex) {
                        logger.warn(hostName + ":" + port, ex);
                    }
                } else {
                    logger.error("Can't get host");
                }
            }
            remoteAddress = addr;
        }
        ConnectionType selectedType = preferredConnectionType = connectionPolicy.selectType(this);
        logger.debug("preferredConnectionType={}", selectedType);
        InetSocketAddress address = remoteAddress;
        InetSocketAddress connectTo;
        // An address authorized by the callbacks is reached through the callbacks' proxy. The
        // original address is kept for the CONNECT target, and the callbacks' protocol value
        // becomes the SNI.
        if (isAddressAuthorized(address)) {
            validated = Boolean.TRUE;
            originalServerAddress = address;
            // This needs auth to proxy
            connectTo = callbacks.resolveAddress(address);
            try {
                String authService = callbacks.getProtocol();
                logger.debug("Setting SNI={}", authService);
                sni = authService;
            } catch (WrappedException ex) {
                // no SNI available
            }
            logger.warn("Auth: proxying to " + connectTo);
        } else {
            // The DCP config is refreshed for this exchange before the forwarding decision, and
            // the rewrites below use it.
            dcpConfig = getDcpConfig2();
            forwarding:
            {
                // The DCP forwarding check runs only when no decision has been made, the request
                // is not a tunnel, a request exists, and the context does not block the address.
                if (usingDataCompressionProxy == null && !tunneled && request != null && !context.isBlocked(address)) {
                    CacheRequestRouter manager = (CacheRequestRouter) proxyManager;
                    int id = connectionId;
                    String hostString = address.getHostString();
                    String fullUrl = request.requestLine.fullUrl;
                    String host = getHost();
                    HttpRequest currentRequest = request;
                    String statSourceFqn = getRemoteHost();
                    ((ClientConnection) state).getMaxBytesPerSecond();
                    DataCompressionProxyForwardingConfig config = dcpConfig;
                    int infoType = ((ConnectionInfo) state).type;
                    ConnectionType preferredType = preferredConnectionType;
                    ConnectionType activeType = manager.config.getConnectionType();
                    long retryTime;
                    synchronized (manager.lock) {
                        retryTime = manager.dcpBackoffUntil;
                    }
                    // An expired backoff re-enables the DCP. The deadline is checked again under
                    // the lock before being reset, so only one handler sets tryDcpEnable. For
                    // example, with backoff until 1000 and a current time of 1200, the DCP is
                    // enabled and the backoff is cleared.
                    boolean dcpEnabled = retryTime == 0L || System.currentTimeMillis() > retryTime;
                    if (dcpEnabled && retryTime > 0L) {
                        synchronized (manager.lock) {
                            if (System.currentTimeMillis() > manager.dcpBackoffUntil) {
                                manager.dcpBackoffUntil = 0L;
                                manager.tryDcpEnable.set(true);
                                Logger log = CacheRequestRouter.logger;
                                if (log.isDebugEnabled()) {
                                    log.debug("tryDcpEnable=true");
                                }
                            }
                        }
                    }
                    boolean isForwardingAllowed;
                    // Forwarding needs all of the following: the router allows this id, the config
                    // enables forwarding, host, URL and request exist, the DCP is enabled and on
                    // by default, one of four triggers applies, the cellular-only rule does not
                    // exclude WIFI, the method is not CONNECT, and no bypass cookie is present.
                    if (manager.isForwardingAllowed(id) && config.isEnableForwarding() && hostString != null && fullUrl != null
                            && currentRequest != null && dcpEnabled && manager.isDcpForwardingEnabledByDefault()
                            && (manager.cachePolicy.addRule(infoType, host, currentRequest)
                            || manager.preferences.getBoolean(PrefKey.WIFI_PRIVACY) && config.isUseSSL()
                            || ServerRegion.fromString(manager.preferences.getString(PrefKey.DCP_SERVER_REGION)) != ServerRegion.AUTO
                            || manager.cachePolicy.isEnabled() && activeType != ConnectionType.WIFI)
                            && (!manager.isCellularOnly() || activeType != ConnectionType.WIFI)
                            && !currentRequest.requestLine.method.equals("CONNECT")
                            && !config.requestHasBypassCookie(currentRequest)) {
                        HttpRequest.RequestLine line = currentRequest.requestLine;
                        boolean chromeHeadRequest;
                        if (line != null && line.method.equals("HEAD")) {
                            Headers headers = currentRequest.headers;
                            if (headers != null) {
                                String headHost = headers.getFirstValue(Headers.HeaderName.HOST);
                                if (headHost == null) {
                                    headHost = "";
                                }
                                String userAgent = currentRequest.headers.getFirstValue(Headers.HeaderName.USER_AGENT);
                                if (userAgent == null) {
                                    userAgent = "";
                                }
                                // A HEAD request to a dotless host whose user agent matches the
                                // global user-agent pattern is excluded from forwarding.
                                if (!headHost.isEmpty() && !headHost.contains(".") && !userAgent.isEmpty()
                                        && userAgent.matches(MoboConfigInstance.get().getGlobal().getChromeUserAgentRegEx())) {
                                    Logger log = CacheRequestRouter.logger;
                                    if (log.isDebugEnabled()) {
                                        log.debug("Excluding Chrome HEAD request\n" + currentRequest.getHeaders());
                                    }
                                    chromeHeadRequest = true;
                                } else {
                                    chromeHeadRequest = false;
                                }
                            } else {
                                chromeHeadRequest = false;
                            }
                        } else {
                            chromeHeadRequest = false;
                        }
                        // The preferred and active connection types must also pass the stats
                        // provider's isSameType check.
                        isForwardingAllowed = !chromeHeadRequest && manager.statsProvider.isSameType(preferredType, activeType);
                    } else {
                        isForwardingAllowed = false;
                    }
                    if (isForwardingAllowed) {
                        boolean blockedAddress = false;
                        // Under DNS_USE_SAFE_DNS, an address listed in the global blocked
                        // addresses is never forwarded. Proxy bypass addresses and excluded
                        // requests are not forwarded either.
                        if (manager.config.getSession().getBoolean(PrefKey.DNS_USE_SAFE_DNS)
                                && MoboConfigInstance.get().getGlobal().getBlockedAddresses() != null) {
                            Iterator<String> iterator = MoboConfigInstance.get().getGlobal().getBlockedAddresses()
                                    .values().iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next().equals(hostString)) {
                                    CacheRequestRouter.logger.warn("Blocked address: " + hostString);
                                    blockedAddress = true;
                                    break;
                                }
                            }
                        }
                        boolean proxyBypassAddress = config.isProxyBypassAddress(hostString);
                        boolean excludedRequest = config.isExcludedRequest(fullUrl, currentRequest, statSourceFqn);
                        isForwardingAllowed = isForwardingAllowed && !proxyBypassAddress && !excludedRequest && !blockedAddress;
                        Logger log = CacheRequestRouter.logger;
                        if (log.isDebugEnabled()) {
                            log.debug("isDCPForwardingAllowed:\n\tid=" + id + "\n\tisDCPEnabled=" + dcpEnabled
                                    + "\n\tuseChromeDataCompressionProxyForwardingAllowed=" + manager.isDcpForwardingEnabledByDefault()
                                    + "\n\tisCompressionEnabled="
                                    + manager.cachePolicy.addRule(Integer.valueOf(infoType), host, currentRequest)
                                    + "\n\tisWifiPrivacyEnabled=" + manager.preferences.getBoolean(PrefKey.WIFI_PRIVACY)
                                    + "\n\tuseChromeDataCompressionProxyForwardingCellularOnly=" + manager.isCellularOnly()
                                    + "\n\tconnectionType=" + activeType + "\n\tisBypass=" + proxyBypassAddress
                                    + "\n\tisExcluded=" + excludedRequest + "\n\tisDCPForwardingAllowed="
                                    + isForwardingAllowed);
                        }
                    } else {
                        Logger log = CacheRequestRouter.logger;
                        if (log.isDebugEnabled()) {
                            log.debug("isDCPForwardingAllowed:\n\tid=" + id + "\n\tisDCPEnabled=" + dcpEnabled
                                    + "\n\tuseChromeDataCompressionProxyForwardingAllowed=" + manager.isDcpForwardingEnabledByDefault()
                                    + "\n\tisCompressionEnabled="
                                    + manager.cachePolicy.addRule(Integer.valueOf(infoType), host, currentRequest)
                                    + "\n\tisWifiPrivacyEnabled=" + manager.preferences.getBoolean(PrefKey.WIFI_PRIVACY)
                                    + "\n\tuseChromeDataCompressionProxyForwardingCellularOnly=" + manager.isCellularOnly()
                                    + "\n\tconnectionType=" + activeType + "\n\tisDCPForwardingAllowed="
                                    + isForwardingAllowed);
                        }
                    }
                    if (manager.debugForwarding && manager.cachePolicy.isEnabled() && manager.preferences.isDeveloperMode()) {
                        CacheRequestRouter.logger.warn("{}Forwarding URL: {}{} from {}", isForwardingAllowed ? "" : "NOT ",
                                host, fullUrl, statSourceFqn);
                    }
                    if (isForwardingAllowed) {
                        // Forwarding to the DCP. The origin is kept in originalServerAddress and
                        // the request is rewritten for the DCP. If the proxy name cannot be
                        // resolved, the connection goes to the origin with keep-alive off, while
                        // isUsingDcp stays true.
                        setDcpState(Boolean.TRUE, dcpConfig);
                        originalServerAddress = address;
                        try {
                            connectTo = ((CacheRequestRouter) proxyManager).config
                                    .resolveAddress(dcpConfig.getProxyHostname(), dcpConfig.getProxyPort());
                            if (logger.isDebugEnabled()) {
                                logger.debug("Changing address from " + address.toString() + " to " + connectTo.toString());
                            }
                            request = dcpConfig.updateDcpRequest(request);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Request headers:\n" + request.getHeaders());
                            }
                        } catch (UnknownHostException ex) {
                            connectTo = address;
                            logger.warn("Unable to get to proxy " + dcpConfig.getProxyHostname(), ex);
                            context.setKeepAlive(false);
                        }
                        // Leaves the block, skipping the cellular forwarding section below.
                        break forwarding;
                    }
                }
                // Cellular forwarding also needs an undecided DCP state and the router's
                // permission for this id.
                boolean isCellularForwardingEnabled = shouldForwardOverCellular() && usingDataCompressionProxy == null
                        && ((CacheRequestRouter) proxyManager).isForwardingAllowed(connectionId);
                // In PROXY mode, a CONNECT forwarded over cellular becomes a tunnel with a
                // DCP-style request. Every other request gets its DCP-specific parts cleaned.
                if (isCellularForwardingEnabled && !tunneled && connectionMode == TunnelType.PROXY && isConnectRequest()) {
                    tunneled = true;
                    request = dcpConfig.updateDcpRequest(request);
                } else {
                    request = dcpConfig.cleanNonDcpRequest(request);
                }
                // A tunnel goes through the DCP only when cellular forwarding applies and the
                // context reports closed. onConnected then sends the CONNECT preamble to the DCP.
                if (tunneled && context.isClosed() && isCellularForwardingEnabled) {
                    setDcpState(Boolean.TRUE, dcpConfig);
                    logger.debug("isTunnel && isCellularForwardingEnabled, changing address from {} to {}", address,
                            dcpConfig.getProxyHostname());
                    originalServerAddress = address;
                    try {
                        connectTo = ((CacheRequestRouter) proxyManager).config
                                .resolveAddress(dcpConfig.getProxyHostname(), dcpConfig.getProxyPort());
                    } catch (UnknownHostException ex) {
                        logger.warn("Unable to get to proxy {}: {}", dcpConfig.getProxyHostname(), ex.getMessage());
                        context.setKeepAlive(false);
                        connectTo = address;
                    }
                } else {
                    connectTo = address;
                }
            }
            if (context.getSession().isDeveloperMode()) {
                logger.debug("{} {}Forwarding {}: {} from {} to {}:{}", Integer.valueOf(connectionId),
                        isUsingDcp() ? "" : "NOT ", tunneled ? "HTTPS" : "HTTP", address, getRemoteHost(),
                        dcpConfig.getProxyHostname(), Integer.valueOf(dcpConfig.getProxyPort()));
            }
        }
        // From here on remoteAddress is the connect target; the origin, if it differs, is in
        // originalServerAddress.
        remoteAddress = connectTo;
        // The null fallback leaves the request unchanged when the callbacks do not sign it.
        HttpRequest newRequest = applyAuthHeader(request, null);
        if (newRequest != null) {
            request = newRequest;
        }
        if (isSecureDcp()) {
            // A secure connection to the DCP needs an SSL session that matches the channel
            SelectionKey key = ourKey;
            // The pool may hold an SSL session for the current channel, and its key then replaces
            // ourKey.
            SslClient session = channelPool.getSession(key != null && key.channel() instanceof SocketChannel
                    ? (SocketChannel) ourKey.channel() : null);
            sslSession = session;
            if (session != null) {
                SelectionKey sessionKey = ourKey = session.key;
                logger.debug("register1: ourKey={}", sessionKey);
                if (logger.isDebugEnabled()) {
                    logger.info("Reusing ssl session: {}, key: {}", dcpConfig.getProxyHostname(), ourKey);
                }
            }
        }
        SelectionKey key = ourKey;
        if (key != null && key.channel() instanceof SocketChannel) {
            SocketChannel serverChannel = (SocketChannel) ourKey.channel();
            // A channel is reused only when it is connected, both directions are open, and its
            // remote address equals the target.
            if (serverChannel.isConnected() && serverChannel.socket() != null
                    && !serverChannel.socket().isOutputShutdown() && !serverChannel.socket().isInputShutdown()
                    && serverChannel.socket().getRemoteSocketAddress() != null
                    && serverChannel.socket().getRemoteSocketAddress().equals(remoteAddress)) {
                // A secure DCP channel without a matching SSL session cannot be reused, so it is
                // closed and a new connection is made.
                if (isSecureDcp() && sslSession == null) {
                    logger.warn("resetting serverChannel due to no corresponding secureio session");
                    channelPool.close(serverChannel);
                    sslSession = null;
                    return connectTo(selector, remoteAddress);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Reusing serverChannel: " + serverChannel.socket());
                }
                // A reused channel takes its bonding mode and connection type from the connection
                // state. The server name comes from the state's active request handler, or "" when
                // there is none.
                setBondMode(((ClientConnection) state).connectionInfo);
                if (logger.isDebugEnabled() && getConnectionType() != ((ClientConnection) state).getConnectionType()) {
                    logger.debug("LB: Fixing up stats for persistent connection to {} was={} using parent={}",
                            remoteAddress, getConnectionType(), ((ClientConnection) state).getConnectionType());
                }
                InetSocketAddress currentAddress = remoteAddress;
                ConnectionType parentType = ((ClientConnection) state).getConnectionType();
                Exchange activeExchange = ((ClientConnection) state).requestHandler;
                setConnectionInfo(currentAddress, parentType, activeExchange == null ? "" : activeExchange.getServerName());
                try {
                    // The channel is registered again with this selector and the state as
                    // attachment, and onConnected(false) queues the request without stamping
                    // connectedTime. A cancelled key falls back to a fresh connect.
                    SelectionKey newKey = serverChannel.register(selector, 0, state);
                    SelectionKey previousKey = ourKey;
                    if (previousKey != null && previousKey.channel() != null && ourKey.channel().isOpen()
                            && ourKey.channel() != newKey.channel() && ourKey.attachment() == null) {
                        logger.warn("Leaking key4: was {} now {}", ourKey.channel(), newKey.channel());
                    }
                    ourKey = newKey;
                    logger.debug("register2: ourKey={}", newKey);
                    if (ourKey.channel() != serverChannel) {
                        logger.warn("key.channel() not our channel: {}", serverChannel);
                    }
                    onConnected(false);
                    updateInterestOps();
                    logger.warn("newSelection key registered");
                    // We are using an active connection
                    return true;
                } catch (CancelledKeyException ex) {
                    logger.debug("Key was canceled, reconnecting");
                    return connectTo(selector, remoteAddress);
                }
            }
            // The existing channel is not usable: it is closed, the bonding outcome is cleared,
            // and a new connection is made.
            ourKey = null;
            accelerated = false;
            deadZone = false;
            logger.info("serverChannel null reset!!");
            if (logger.isDebugEnabled()) {
                logger.debug("serverChannel not connected");
            }
            channelPool.close(serverChannel);
            sslSession = null;
            return connectTo(selector, remoteAddress);
        }
        return connectTo(selector, remoteAddress);
    }

    /**
     * Checks the DCP response once per exchange (dcpErrorHandled), and only for a DCP response
     * with the chunked flag. A 404 or any status below 400 counts as success. Other errors throw,
     * unless a configured prompt page is sent to the client.
     */
    public void handleDcpResponse() throws CodedException, ParseException {
        if (isUsingDcp() && !dcpErrorHandled && isResponseFlagged()) {
            boolean retryableStatus = true;
            dcpErrorHandled = true;
            HttpResponse dcpResponse = response;
            int statusCode = dcpResponse.statusLine.statusCode;
            handled:
            {
                // Without a MOBO_PROXY_VALIDATE value, a status the config does not list as
                // retryable leads to the prompt page or a CodedException carrying the status. A
                // retryable status, or one that comes with that header, throws
                // CodedDetailException. For example, a 500 carrying the header gives
                // CodedDetailException.
                if (statusCode >= 400 && statusCode != 404) {
                    logger.warn("Error response from DCP: {}", dcpResponse);
                    DataCompressionProxyForwardingConfig config = getDcpConfig2();
                    String validationHeader = response.headers.getFirstValue(Headers.HeaderName.MOBO_PROXY_VALIDATE);
                    if ((validationHeader == null ? "" : validationHeader).isEmpty()) {
                        HttpResponse currentResponse = response;
                        HttpResponse.StatusLine statusLine;
                        if (currentResponse == null || (statusLine = currentResponse.statusLine) == null
                                || !config.isRetryableStatusCode(statusLine.statusCode)) {
                            retryableStatus = false;
                        }
                        if (!retryableStatus) {
                            HttpRequest currentRequest = request;
                            if (currentRequest != null) {
                                NonSecureDCPRetryPromptConfig promptConfig = config
                                        .getNonSecureRetryPromptConfig(currentRequest.requestLine.fullUrl, currentRequest);
                                if (promptConfig != null && promptConfig.getPromptHtml() != null) {
                                    HttpRequest promptRequest = request;
                                    // The prompt page replaces the response in downstream, and
                                    // control then falls through to the success block.
                                    response = promptConfig.getPromptHtml(promptRequest.requestLine.fullUrl, promptRequest);
                                    downstream.clearBuffers();
                                    logger.warn("Sending non-secure prompt");
                                    byte[] headersOfPrompt = response.formatHeaders().getBytes(TextUtils2.UTF8);
                                    downstream.writeAll(headersOfPrompt);
                                    downstream.writeAll(response.getBody());
                                    break handled;
                                }
                            }
                            throw new CodedException("Error returned from DCP: " + statusCode, statusCode);
                        }
                    }
                    throw new CodedDetailException("Error from origin server: " + statusCode, statusCode);
                }
            }
            // Signal success
            CacheRequestRouter manager = (CacheRequestRouter) proxyManager;
            Logger log = CacheRequestRouter.logger;
            if (log.isDebugEnabled() && manager.tryDcpEnable.get()) {
                log.debug("tryDcpEnable=false");
            }
            // Success clears the re-enable flag and resets the router's consecutive DCP error
            // count to 0.
            manager.tryDcpEnable.set(false);
            if (log.isDebugEnabled()) {
                log.debug("Success, clearing consecutiveDcpErrors, was=" + manager.consecutiveDcpErrors.get());
            }
            manager.consecutiveDcpErrors.set(0L);
        }
    }

    @Override
    public void setHost(String host) {
        hostName = host;
        if (PlatformFlags.isJ2objc() && hostName.endsWith("fbcdn.net")) {
            ((ClientConnection) state).connectionCount = MIN_DELAY_NANOS;
        }
    }

    /** Exchange's names for getHost, getServerName, getRemoteAddressString and isTunneled. */
    @Override
    public String getPath() {
        return getHost();
    }

    @Override
    public String getMethod() {
        return getServerName();
    }

    @Override
    public String getProtocol() {
        return getRemoteAddressString();
    }

    @Override
    public boolean isConnected2() {
        return isTunneled();
    }

    /** Exchange's name for updating the interest ops of the server channel. */
    @Override
    public void close() throws ClosedChannelException, CancelledKeyException, ClosedSelectorException {
        updateInterestOps();
    }

    @Override
    public void updateInterestOps() throws ClosedChannelException, CancelledKeyException, ClosedSelectorException {
        int targetOps = SelectionKey.OP_READ;
        if (pendingSslUnwrap) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unwrapping encrypted data");
            }
            SelectionKey key = ourKey;
            if (key != null && key.isValid()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Clearing ourKey.interestOps");
                }
                // Do not get reselected to read from the server channel
                ourKey.interestOps(0);
            }
            SslBufferStream buffer = downstream;
            buffer.normalize();
            logger.debug("bufferDownstream dataEnd={}", Integer.valueOf(buffer.dataEnd));
            SslBufferStream current = downstream;
            current.normalize();
            // handleUnwrapResult stored the key under its attachment, which connectTo and register
            // set to the connection state, so looking it up by the state finds it. The key is then
            // added to the registry's key set and the selector woken.
            if (current.dataEnd == 0) {
                ClientConnection connectionState = (ClientConnection) state;
                ChannelKeyRegistry registry = connectionState.recycler;
                if (registry != null) {
                    SelectionKey readyKey = registry.channelKeys.get(connectionState);
                    if (readyKey != null) {
                        registry.keys.keySet.add(readyKey);
                    }
                    if (readyKey != null) {
                        connectionState.logger.debug("Made ready: {}", connectionState);
                    }
                }
                SelectionKey currentKey = ourKey;
                if (currentKey != null && currentKey.isValid()) {
                    ourKey.selector().wakeup();
                }
            }
        } else if (connected) {
            SelectionKey key = ourKey;
            if (key != null && key.isValid() && ourKey.channel() instanceof SocketChannel) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ourKey.interestOps= {}", Integer.valueOf(ourKey.interestOps()));
                }
                logger.debug("ourKey.interestOps= {}", Integer.valueOf(ourKey.interestOps()));
                SocketChannel serverChannel = (SocketChannel) ourKey.channel();
                SslBufferStream buffer = downstream;
                buffer.normalize();
                // Reads are enabled only while the client has consumed everything. An empty
                // downstream with the input shut down means the exchange cannot progress, so
                // ClosedChannelException is thrown.
                if (buffer.dataEnd == 0) {
                    if (serverChannel.socket().isInputShutdown()) {
                        throw new ClosedChannelException();
                    }
                } else {
                    targetOps = 0;
                }
                // We write if we have data waiting
                if (upstream.remaining() > 0) {
                    if (serverChannel.socket().isOutputShutdown()) {
                        throw new ClosedChannelException();
                    }
                    targetOps |= SelectionKey.OP_WRITE;
                }
                // Interest ops are set only when they change, and the selector is woken so that a
                // blocked select picks up the new ops.
                if (targetOps != ourKey.interestOps()) {
                    ourKey.interestOps(targetOps);
                    if (logger.isDebugEnabled()) {
                        logger.debug("serverChannel registered for: {}", Integer.valueOf(targetOps));
                    }
                    ourKey.selector().wakeup();
                }
            }
        }
    }

    @Override
    public String toString() {
        // Class name followed by the id, for example "PassThroughHandler7".
        return PassThroughHandler.class.getSimpleName() + connectionId;
    }

    /**
     * Copies the cached body into upstream from headerOffset, adding the count that writeRange
     * returns. writeHeaders resets the offset to 0 when the headers are done, so it then tracks
     * body progress. For example, a 3000-byte body with 1024 bytes free is written as 1024 bytes
     * first, and later passes continue from there.
     */
    public void writeBody() {
        if (cachedBody != null && upstream.freeSpace() > 0) {
            SslBufferStream buffer = upstream;
            byte[] body = cachedBody;
            int offset = headerOffset;
            int wroteBody = buffer.writeRange(body, offset, body.length - Math.min(offset, body.length));
            headerOffset += wroteBody;
            logger.info("{} Filled out buffer with body {}", Integer.valueOf(connectionId), Integer.valueOf(headerOffset));
            byte[] currentBody = cachedBody;
            // A finished body clears the cache and the offset. An offset past the end is logged
            // and cleared the same way.
            if (headerOffset == currentBody.length) {
                cachedBody = null;
                headerOffset = 0;
            } else if (headerOffset > currentBody.length) {
                logger.error("id={} Wrote more than body.length", Integer.valueOf(connectionId));
                cachedBody = null;
                headerOffset = 0;
            }
        }
    }

    /**
     * Counts bytes read from the server. It updates the counters, the RTT estimator and the
     * context's bandwidth record, and informs the policy. The first positive read of an exchange
     * also notifies the state and the policy.
     */
    public final void recordBytesIn(long bytesRead) {
        if (bytesIn == 0L && bytesRead > 0L) {
            // this is the very first read from the server
            state.onHeaders(this);
            connectionPolicy.onFailure(this);
        }
        sawData = true;
        long thisInstant = System.currentTimeMillis();
        // The rate used for bandwidth recording is at least 100 kbps. For example, a limit of
        // 10000 B/s gives 10000*8/1000 = 80, which is raised to 100.
        double minKbps = ((ClientConnection) state).getMaxBytesPerSecond() * 8 / 1000;
        if (minKbps < 100.0) {
            minKbps = 100.0;
        }
        bytesIn += bytesRead;
        // Encrypted bytes are tallied when TLS is used on the channel. Otherwise they are tallied
        // as non-encrypted when the DCP config asks for SSL.
        if (needsEncryption()) {
            bytesInEncrypted += bytesRead;
        } else if (isSecuringBytes()) {
            bytesInNonEncrypted += bytesRead;
        }
        ConnectionType tempType = getConnectionType();
        RttEstimator estimator = context.getRequestBuilder();
        SelectionKey key = ourKey;
        if (key != null) {
            long nowMillis = System.currentTimeMillis();
            long nowSeconds = nowMillis / 1000L;
            // The estimator keeps six one-second buckets indexed by epoch second mod 6, and its
            // sampleCount field holds the last update time in ms. For example, at 12,345 ms the
            // index is 12 % 6 = 0; if the last update was at 11,900 ms (index 5), bucket 5 is
            // finished and bucket 0 is reset.
            int index = (int) (nowSeconds % 6L);
            int indexLastUpdate = (int) (estimator.sampleCount / 1000L % 6L);
            estimator.sampleCount = nowMillis;
            RttEstimator.Bucket[] buckets = estimator.buckets;
            RttEstimator.Bucket bucket = buckets[index];
            // Crossing a bucket boundary
            if (index != indexLastUpdate) {
                RttEstimator.Bucket completedBucket = buckets[indexLastUpdate];
                estimator.currentBucket = completedBucket;
                // A finished bucket stores the number of distinct keys that added to it and feeds
                // its byte total to the smoothing filter before the new bucket is cleared.
                completedBucket.errorCount = completedBucket.countsByKey.size();
                completedBucket.countsByKey.clear();
                Logger log = RttEstimator.log;
                log.debug("bucket @ {} bytes {} calls {} workers {}", Long.valueOf(completedBucket.totalValue),
                        Long.valueOf(completedBucket.totalTime), Integer.valueOf(completedBucket.sampleCount),
                        Integer.valueOf(completedBucket.errorCount));
                log.debug("bucket bytes {}", Long.valueOf(estimator.currentBucket.totalTime));
                estimator.smoothFilter.update(estimator.currentBucket.totalTime, 1.0);
                double bucketKbps = estimator.smoothFilter.estimate * 8.0 / 1000.0;
                log.debug("addBytesIn: bytes {} bucket avgkbps {}", Long.valueOf(estimator.currentBucket.totalTime),
                        Double.valueOf(bucketKbps));
                bucket.totalValue = nowSeconds * 1000L;
                bucket.totalTime = 0L;
                bucket.sampleCount = 0;
                bucket.errorCount = 0;
                bucket.countsByKey.clear();
            }
            // Only reads on WIFI, or with an unknown type, add to the per-second bucket. The
            // window total below counts every read.
            if (tempType == null || tempType == ConnectionType.WIFI) {
                bucket.totalTime += bytesRead;
                bucket.sampleCount++;
                int keyCount = (bucket.countsByKey.containsKey(key) ? bucket.countsByKey.get(key).intValue() : 0) + 1;
                bucket.countsByKey.put(key, keyCount);
            }
            estimator.windowStart += bytesRead;
            long gap = nowMillis - estimator.createdAt;
            estimator.createdAt = nowMillis;
            // Bound the gap so a single sample can't skew the averages
            long deltaMs = Math.min(Math.max(gap, 2L), 500L);
            double bytes = bytesRead;
            double gapMs = deltaMs;
            double kbps = bytes * 8.0 / gapMs;
            if (kbps < 0.0) {
                RttEstimator.log.error("addBytesIn return kbps " + kbps + " bytes " + bytesRead + " gap " + deltaMs);
            } else {
                estimator.rateFilterB.update(bytes, 1.0);
                estimator.rateFilterA.update(gapMs, 1.0);
                double dev = estimator.rateFilterA.estimate - gapMs;
                estimator.rttFilterB.update(dev * dev, 1.0);
                estimator.rttFilterA.update(kbps, 1.0);
                estimator.deviationFilter.update(kbps, 1.0);
                Logger log = RttEstimator.log;
                if (log.isDebugEnabled()) {
                    log.debug("addBytesIn(" + bytesRead + ") connType " + tempType + " @ " + nowMillis + " gap " + deltaMs
                            + " kbps " + kbps + " avgKbps " + estimator.rateFilterB.estimate * 8.0 / estimator.rateFilterA.estimate
                            + " avgKbpsShort " + estimator.rttFilterA.estimate + " geoAvgKbps "
                            + estimator.deviationFilter.estimate + " avgGap " + estimator.rateFilterA.estimate
                            + " aveBytes " + estimator.rateFilterB.estimate + " gapVar " + estimator.rttFilterB.estimate
                            + " gapDev " + Math.sqrt(estimator.rttFilterB.estimate));
                }
            }
        }
        // The bandwidth record gets the interval since the previous read on this handler, and
        // lastBandwidthTime moves to now for the next one.
        context.getProxyConfig().record(bytesRead, lastBandwidthTime, thisInstant, minKbps, tempType);
        lastBandwidthTime = thisInstant;
        connectionPolicy.recordAttempt(tempType, bytesRead);
    }

    /**
     * Adds written bytes to the totals and to the encrypted or non-encrypted split chosen as in
     * recordBytesIn. A positive write refreshes the policy.
     */
    public final void recordBytesOut(long bytesWrote) {
        if (bytesWrote > 0L) {
            connectionPolicy.refresh();
        }
        bytesOut += bytesWrote;
        if (needsEncryption()) {
            bytesOutEncrypted += bytesWrote;
        } else if (isSecuringBytes()) {
            bytesOutNonEncrypted += bytesWrote;
        }
    }

    /**
     * Copies the cached headers into upstream from headerOffset, and the offset becomes the
     * previous offset plus what writeRange copied. For example, 1500 header bytes with 1024 bytes
     * free are written as 1024 now and 476 on a later pass, after which the cache and offset are
     * cleared.
     */
    public void writeHeaders() {
        byte[] headers = cachedHeaders;
        if (headers != null) {
            SslBufferStream buffer = upstream;
            if (buffer != null) {
                int offset = headerOffset;
                headerOffset = buffer.writeRange(headers, offset, headers.length - offset) + offset;
                if (logger.isInfoEnabled()) {
                    HttpRequest currentRequest = request;
                    logger.info("{} Filled out buffer with headers {} | {}   \n address: {} \n request: {}",
                            Integer.valueOf(connectionId), Integer.valueOf(headerOffset),
                            Integer.valueOf(cachedHeaders.length), remoteAddress,
                            currentRequest == null ? "null" : currentRequest.getHeaders());
                }
                int written = headerOffset;
                byte[] currentHeaders = cachedHeaders;
                if (written == currentHeaders.length) {
                    cachedHeaders = null;
                    headerOffset = 0;
                } else if (written > currentHeaders.length) {
                    logger.error("id={} Wrote more than headers.length", Integer.valueOf(connectionId));
                    cachedHeaders = null;
                    headerOffset = 0;
                }
            }
        }
    }

    /**
     * Caches the current request for sending and starts copying it into upstream, replacing
     * whatever upstream held. DCP requests are serialized with toRequestString, and all others
     * with getHeaders. The logged header text is redacted.
     */
    public void sendCachedHeaders() {
        String header;
        if (isUsingDcp()) {
            header = request.toRequestString();
        } else {
            header = request.getHeaders();
        }
        logger.debug("authXXX: cached header: {}", JsonUtils.redact(header));
        cachedHeaders = header.getBytes(TextUtils2.UTF8);
        cachedBody = request.getBody();
        upstream.clearBuffers();
        // Send off request
        flushPending();
    }

    /**
     * Runs only while the policy reports bonding active and this handler's type is set, differs
     * from the context's type, and bonding is enabled. accelerated is set when the policy's type
     * equals the context's, and deadZone when the policy's type is CELLULAR. updateStats2 stores
     * both flags for the SSID.
     */
    public final void checkBondingState() {
        if (connectionPolicy.isActive()) {
            ConnectionType type = connectionType;
            if (type != null && type != context.getConnectionType() && bondingEnabled) {
                if (connectionPolicy.getConnectionType() == context.getConnectionType()) {
                    accelerated = true;
                } else if (connectionPolicy.getConnectionType() == ConnectionType.CELLULAR) {
                    deadZone = true;
                }
                logger.debug("isBonding={}, accelerated/deadzone={}/{}, connectionType={}, activeConnectionType={}",
                        Boolean.valueOf(connectionPolicy.isActive()), Boolean.valueOf(accelerated),
                        Boolean.valueOf(deadZone), connectionType, context.getConnectionType());
            }
        }
    }
}
