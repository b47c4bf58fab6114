/*
 * Chooses whether each proxied connection is bound to Wi-Fi or cellular. It combines a weighted
 * random draw for load balancing with "double tap": a request that waits too long on one network
 * gets a second connection on the other. Timing feedback comes in through the ConnectionController
 * callbacks: DNS response times, connect and first-response timestamps, read timestamps and
 * double-tap wins. That feedback fills sliding windows and counters and can move the primary
 * network through the abstract switchPrimary. connect and selectType read this state to bind
 * sockets through bindWithCallback. Parents waiting on a double tap sit in a shared list that run
 * rechecks on the scheduler every 1000 ms while the list is non-empty.
 */
package app.cache.manager;

import static com.velledex.agent.messaging.model.ConnectionType.CELLULAR;
import static com.velledex.agent.messaging.model.ConnectionType.WIFI;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;

import app.console.DnsStatsTracker;
import f.g.k.handles.CacheStatus;
import app.cache.ConnectionDetailsManager;
import app.cache.forwarding.ClientConnection;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.Exchange;
import app.cache.forwarding.PassThroughHandler;
import app.cache.forwarding.ProxySession;
import app.cache.forwarding.ResponseListener;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpMessage;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.StreamUtils;
import app.prefs.Diagnostics;
import app.prefs.FeatureType;
import app.prefs.Marked;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.ServiceState2;
import app.prefs.TaskScheduler;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.setup.auth.JsonUtils;
import app.stats.schema.DomainStatisticTable.BondingMode;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Subclasses supply the socket binding, the connectivity and roaming checks, refreshConnections,
 * onWifiGood and switchPrimary. addListener, checkWaitingHandlers and onConnected cast this to
 * PathManager, so a concrete subclass must also be one.
 */
public abstract class NetworkBondingManager implements ConnectionController, Runnable {

    /**
     * Static, so the nested DnsTimeWindow logs through the same logger.
     */
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(NetworkBondingManager.class.getSimpleName());
    public PreferencesApi settings;
    public StatusReporter requestTracker;
    public ProxyControlBase notifier;
    /**
     * Set by setEnabled. While true and wifiOverCaptive is TRUE, connect forces Wi-Fi and
     * isConnectionValid accepts Wi-Fi even when isWifiConnected is false.
     */
    public boolean captivePortal;
    /**
     * Three states: null means no choice has been made since the captive flag last changed,
     * because setEnabled resets it on every change. setPaused stores the choice.
     */
    public Boolean wifiOverCaptive;
    /**
     * Its full flag is the load-balancing switch. pending and handles track outstanding Wi-Fi
     * requests, which connect adds to and setRetryCount clears.
     */
    public CacheStatus loadBalancer;
    /**
     * When true, updateNextConnectionType picks Wi-Fi on every draw, whatever the random number.
     */
    public boolean cellularDisabled;

    /**
     * Set when a cellular connect takes over 2000 ms, or when isWifiBad finds no cellular DNS
     * times while Wi-Fi is connected. Cleared by any cellular DNS response or a cellular connect
     * of 2000 ms or less.
     */
    public boolean cellUnresponsive = false;
    /**
     * Starts at -127, which fails the -70 threshold in isWifiSignalGood, so Wi-Fi cannot be
     * promoted until a subclass stores a stronger reading.
     */
    public int wifiRssi;
    /**
     * Cellular signal value stored by setDelay. In this class it only appears in log lines.
     */
    public int rssi = -1;
    /**
     * Held for the whole of setPrimaryConnectionType, so a change and its listener notifications
     * cannot interleave with another change.
     */
    public final Object primaryLock = new Object();
    /**
     * Guards the weighted draw together with connectionCounts and nextConnectionType.
     */
    public final Object balanceLock = new Object();
    public boolean connectivityAllowed = false;

    /**
     * Receives every DNS response time in setTimeout, even while double tap is off.
     */
    public DnsStatsTracker latencyMonitor;
    public final Random random = new Random();
    /**
     * Counts Wi-Fi first responses; every tenth prints a debug-only summary in onFailure.
     * readLogCounter does the same every thirtieth Wi-Fi read in recordAttempt.
     */
    public int connectLogCounter;
    public int readLogCounter;
    /**
     * Guarded by synchronizing on the list itself. Callbacks run while that monitor is held.
     */
    public final List<ConnectionController.ConnectionCallback> listeners;
    /**
     * Filled by setHosts. In connect, a bonding request is bound straight to cellular only when
     * its User-Agent header exactly matches an entry here.
     */
    public HashSet<String> userAgentAllowList;

    public ConnectionType primaryConnectionType;
    public ConnectionType nextConnectionType;
    /**
     * Parallel arrays, where index 0 is Wi-Fi and index 1 is cellular. Weights start at 45 and 10
     * and are replaced by setStatus. The counts only feed the summary log.
     */
    public ConnectionType[] connectionTypes;
    public int[] connectionWeights;
    public int[] connectionCounts;

    /**
     * Recent DNS response times in milliseconds for each network, oldest first. isWifiBad counts
     * slow entries in the Wi-Fi window.
     */
    public DnsTimeWindow wifiDns;
    public DnsTimeWindow cellDns;
    /**
     * Wall-clock timestamps of first responses (connect lists) and data reads (read lists).
     * addTimestamp caps each list at getDnsWindowSize. Each list is locked on itself.
     */
    public LinkedList<Long> wifiConnectTimes;
    public LinkedList<Long> cellConnectTimes;
    public LinkedList<Long> wifiReadTimes;
    public LinkedList<Long> cellReadTimes;
    /**
     * Cellular double-tap wins since the streak was last cleared. onStop switches primary to
     * cellular when it reaches 2. onFailure clears it on a Wi-Fi first response, and reset also
     * clears it.
     */
    public AtomicInteger consecutiveCellularDoubleTaps;

    /**
     * Set at the end of every onFailure call, whether or not double tap is on. Returned by
     * getLastConnectTime.
     */
    public final AtomicLong lastResponseTime;
    public long totalDnsCount;
    public long dnsHeartbeat;
    /**
     * Handle of the last scheduled run. Guarded by dtLock. scheduleDoubleTapTask reads it to avoid
     * submitting a second task while one is still pending.
     */
    public Marked.Tag2 dtFuture;
    public int requestCount;
    public boolean doubleTapEnabled;
    /**
     * Cellular share of the weighted draw, clamped to 0..100 by setStatus.
     */
    public int wifiBondingPercent;
    public ServiceState2 platformInfo;
    public final Object dtLock;
    public ConnectionDetailsManager cellularStatus;
    public long lastTime;
    public long lastTimestamp;

    /**
     * Consecutive fast Wi-Fi DNS responses and Wi-Fi double-tap wins, counted only while cellular
     * is primary. More than 5 promotes Wi-Fi if the signal is good. Both reset whenever cellular
     * becomes primary.
     */
    public int goodWifiDnsCount;
    public int goodWifiRequestCount;
    /**
     * Parent ResponseListeners whose request is waiting for a first response with double tap on;
     * checkWaitingHandlers casts them to ClientConnection. Guarded by the list's own monitor. Both
     * add paths check contains first, so each parent appears at most once.
     */
    public final ArrayList<ResponseListener> waitingHandlers;
    /**
     * Index 0 holds the time the bonding notification was shown, and index 1 the time active
     * bonding stopped. Zero means unset. Guarded by the array itself.
     */
    public final long[] notifyTimes;
    /**
     * Time cellular took over from a still-connected Wi-Fi primary. selectType uses it to delay
     * the notification. Zero means no such switch is pending.
     */
    public long bondingNotifyStart;
    /**
     * Computed once on first use when debug is off. Later preference changes are not picked up.
     */
    public Integer cachedWindowSize;
    /**
     * Ring buffer of the last 10 first-response network types. recentIndex is the next slot to
     * overwrite, and recentWifiCount is the number of WIFI entries currently held.
     */
    public ConnectionType[] recentConnectionTypes;
    public int recentIndex;
    public int recentWifiCount;
    /**
     * Bound for random.nextInt, so it must stay positive. It is recomputed whenever the weights
     * change: 55 by default, and always 100 after setStatus.
     */
    public int totalWeight;


    /**
     * settings, loadBalancer, latencyMonitor, notifier and cellularStatus are not assigned here.
     * Callers must set them before the callbacks that read them run. Until the first draw,
     * nextConnectionType is Wi-Fi.
     */
    public NetworkBondingManager() {
        connectionTypes = new ConnectionType[]{WIFI, CELLULAR};
        connectionCounts = new int[]{0, 0};
        connectionWeights = new int[]{45, 10};
        totalWeight = connectionWeights[0] + connectionWeights[1];
        nextConnectionType = connectionTypes[0];
        cellularDisabled = false;
        new AtomicInteger();
        new AtomicInteger();
        waitingHandlers = new ArrayList<>();
        new ConcurrentHashMap<>();
        doubleTapEnabled = false;
        notifyTimes = new long[]{0, 0};
        dtLock = new Object();

        wifiDns = new DnsTimeWindow(WIFI);
        cellDns = new DnsTimeWindow(CELLULAR);

        wifiConnectTimes = new LinkedList<>();
        cellConnectTimes = new LinkedList<>();
        wifiReadTimes = new LinkedList<>();
        cellReadTimes = new LinkedList<>();
        consecutiveCellularDoubleTaps = new AtomicInteger();
        listeners = new ArrayList<>();

        recentConnectionTypes = new ConnectionType[10];
        recentIndex = 0;
        recentWifiCount = 0;
        wifiRssi = -127;

        userAgentAllowList = new HashSet<>();
        lastResponseTime = new AtomicLong();
    }

    /**
     * Called when processing a request failed. Returns true when double tap is enabled, nothing was
     * read yet, the request can be rewound and the failure was an I/O or address error; the parent
     * listener is then kept in the waiting list so the other network can be tried.
     */
    @Override
    public boolean handleError(PassThroughHandler handler, Exception ex, boolean firstReadOccurred, boolean requestCanBeRetried) {
        boolean shouldRetry = false;

        // The request can be retried only if nothing has been read yet, rewinding is allowed and
        // there is a parent to queue. Without a parent state there is nothing for the double-tap
        // task to pick up.
        if (!firstReadOccurred && requestCanBeRetried && handler.state != null) {
            if (doubleTapEnabled && (ex instanceof IOException || ex instanceof UnresolvedAddressException)) {
                shouldRetry = true;
                synchronized (waitingHandlers) {
                    // Several child handlers of one parent may fail. The contains check keeps a
                    // single entry for that parent.
                    if (!waitingHandlers.contains(handler.state)) {
                        log.debug("Adding id={} to list", handler.connectionId);
                        waitingHandlers.add(handler.state);
                    }
                }
            }
        }

        // Failures that will be retried are logged at warn level so they stand out from ordinary
        // failures.
        if (shouldRetry) {
            log.warn("onProcessException: id={}, exception={}, firstReadOccurred={}, canRewindRequest={}", handler, ex, firstReadOccurred, requestCanBeRetried);
        } else {
            log.info("onProcessException: id={}, exception={}, firstReadOccurred={}, canRewindRequest={}", handler, ex, firstReadOccurred, requestCanBeRetried);
        }
        return shouldRetry;
    }

    /**
     * Sets the primary connection type and notifies the listeners of the change.
     */
    public void setPrimaryConnectionType(ConnectionType connectionType) {
        synchronized (primaryLock) {
            Diagnostics.assertTrue(connectionType == WIFI || connectionType == CELLULAR || connectionType == null);
            if (connectionType == primaryConnectionType) {
                return;
            }
            // A switch to cellular zeroes both good-Wi-Fi counters, so Wi-Fi must again earn more
            // than 5 successes before it is promoted. The notification start time is only recorded
            // when moving away from a Wi-Fi primary that is still connected.
            if (connectionType == CELLULAR) {
                goodWifiDnsCount = 0;
                goodWifiRequestCount = 0;
                if (primaryConnectionType == WIFI && isWifiConnected()) {
                    log.info("Notify bonding: primary cellular");
                    bondingNotifyStart = System.currentTimeMillis();
                }
            } else if (bondingNotifyStart > 0){
                log.info("Notify bonding: primary {}", primaryConnectionType);
                bondingNotifyStart = 0;
            }
            primaryConnectionType = connectionType;
            log.warn("Set primaryConnectionType to {}", primaryConnectionType);
            ConnectionType current = primaryConnectionType;
            synchronized (listeners) {
                for (ConnectionController.ConnectionCallback callback : listeners) {
                    // Each callback is guarded separately, so one failing listener does not stop
                    // the rest from hearing about the change.
                    try {
                        callback.onConnected(current);
                    } catch (Exception e) {
                        log.warn("onPrimaryConnectionChanged error", e);
                    }
                }
            }
        }
        // Runs after primaryLock is released. It reads primaryConnectionType again for the
        // developer-mode message.
        if (settings.isDeveloperMode() && PlatformFlags.isJ2objc()) {
            notifier.startSessionWithOptions(16, "Primary now " + primaryConnectionType.name(),
                    null, true, true, false,
                    FeatureUIConfig.getFeatureWebsite(FeatureType.BONDING));
        }
    }

    @Override
    public long getLastConnectTime() {
        return lastResponseTime.get();
    }

    /**
     * Only waits over 2000 ms can mark Wi-Fi bad. If cellular has no DNS times while Wi-Fi is
     * connected, cellular is treated as unresponsive and the answer is false, so traffic is not
     * moved. Otherwise Wi-Fi is bad when at least 4 window entries are 1000 ms or more. It is also
     * bad when neither the newest connect timestamps nor the newest read timestamps all fall
     * within 2000 ms. Example: a wait of 2500 with the window [300, 1200, 1500, 400, 1100, 2500]
     * has four slow entries and returns true.
     */
    public boolean isWifiBad(long waitTime) {
        if (waitTime > 2000L) {
            if (cellDns.times.size() == 0 && isWifiConnected()) {
                cellUnresponsive = true;
                log.warn("Wifi bad: waittime=" + waitTime + " but cellUnresponsive, not switching primary");
                return false;
            }
            DnsTimeWindow window = wifiDns;
            boolean wifibadTimeouts;
            int timeoutCount;
            // Count slow Wi-Fi DNS times, newest first
            synchronized (window) {
                // Walks newest first and stops once 4 slow entries are found, so timeoutCount
                // never exceeds 4.
                Iterator<Long> iterator = window.times.descendingIterator();
                timeoutCount = 0;
                wifibadTimeouts = false;
                while (iterator.hasNext()) {
                    if (iterator.next().longValue() >= 1000L) {
                        timeoutCount++;
                    }
                    if (timeoutCount >= 4) {
                        wifibadTimeouts = true;
                        break;
                    }
                }
            }
            boolean wifiBad = wifibadTimeouts;
            if (wifiBad) {
                log.warn("{} bad: count={} times={}", window.type, timeoutCount, window.times);
            }
            if (wifiBad) {
                return true;
            }

            // The Wi-Fi connect and read lists are the ones checked, because the question is
            // whether Wi-Fi itself is still delivering.
            ConnectionType next = ConnectionType.WIFI;
            int countRequiredSuccessful = settings.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD);
            // Check for recent wifi connects
            LinkedList<Long> connectTimes = null;
            if (next == CELLULAR) {
                connectTimes = cellConnectTimes;
            } else if (next == WIFI) {
                connectTimes = wifiConnectTimes;
            }
            // The result is false when fewer timestamps are recorded than the threshold. The
            // newest N must each be no more than 2000 ms old.
            boolean hasRecentConnects = hasRecentConnections(connectTimes, countRequiredSuccessful, 2000L);
            log.warn("hasRecentConnections: type={} threshold={} hasRecent={} {}", next, countRequiredSuccessful, hasRecentConnects, !Diagnostics.debugEnabled ? "" : connectTimes);

            // Check for recent successful reads
            countRequiredSuccessful = settings.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD);
            LinkedList<Long> readTimes = null;
            if (next == CELLULAR) {
                readTimes = cellReadTimes;
            } else if (next == WIFI) {
                readTimes = wifiReadTimes;
            }
            boolean hasRecentReads = hasRecentConnections(readTimes, countRequiredSuccessful, 2000L);
            log.warn("hasRecentDataRead: type={} threshold={} hasRecent={} {}", next, countRequiredSuccessful, hasRecentReads, !Diagnostics.debugEnabled ? "" : readTimes);
            // Recent activity on either list is enough to keep Wi-Fi. For example, three fresh
            // reads save it even with no fresh connects.
            wifiBad = !hasRecentConnects && !hasRecentReads;
            log.warn("wifi bad: waittime={} hasConns={} hasReads={} signal=W{}/C{} connected=W{}/C{}",
                    waitTime, hasRecentConnects, hasRecentReads, wifiRssi, rssi, isWifiConnected(), isCellularConnected());
            return wifiBad;
        }
        return false;
    }

    @Override
    public boolean isSupported(ConnectionType connectionType) {
        // Also true when cellularStatus reports that type connected, even if isConnectionValid
        // says no.
        return isConnectionValid(connectionType) || (cellularStatus.connectionType == connectionType && cellularStatus.isConnected());
    }

    public void updateNextConnectionType() {
        synchronized (balanceLock) {
            // Weighted randomization for LB
            int r = random.nextInt(totalWeight);
            // Weighted draw: with the default weights 45 and 10, r is in 0..54, and r below 45
            // picks Wi-Fi, about 82% of the time; when cellularDisabled is set, Wi-Fi is always
            // chosen.
            if (r < connectionWeights[0] || cellularDisabled) {
                nextConnectionType = connectionTypes[0];
                connectionCounts[0]++;
            } else {
                nextConnectionType = connectionTypes[1];
                connectionCounts[1]++;
            }
            log.trace("nextConnectionType: " + nextConnectionType + " r " + r);
            // Prints a running total every 100 draws, counting only the picks made since
            // construction.
            int count = connectionCounts[0] + connectionCounts[1];
            if ((count) % 100 == 0) {
                log.warn("LB: updateNextConnectionType: tot " + count + " " + connectionTypes[0] + "=" + connectionCounts[0] + " " + connectionTypes[1] + "=" + connectionCounts[1]);
            }
        }
    }

    @Override
    public void setTimeout(ConnectionType conType, long waitTime) {
        Diagnostics.assertTrue(conType == WIFI || conType == CELLULAR);
        latencyMonitor.recordDnsResponse(waitTime);

        if (!doubleTapEnabled) {
            return;
        }
        log.debug("{} {}: time={} count={} signal={}/{} handlers={}", conType.name(), waitTime > 2000L ? "BAD" : "GOOD", waitTime, goodWifiDnsCount, wifiRssi, rssi, waitingHandlers.size());

        if (conType == WIFI) {
            // The time is added before isWifiBad runs, so the current response counts toward the
            // four-slow-entries rule.
            wifiDns.addTime(waitTime);
            if (isWifiBad(waitTime)) {
                goodWifiDnsCount = 0;
                log.warn("Wifi bad: time={} count={} signal={}/{} wifiDns={} cellDns={}", waitTime, goodWifiDnsCount, wifiRssi, rssi, wifiDns.toString(), cellDns.toString());
                switchPrimary(CELLULAR);
                return;
            }

            // Wifi seems good...
            if (waitTime <= 1000L) {
                onWifiGood();
                if (primaryConnectionType == CELLULAR) {
                    // Example: with cellular primary, the sixth fast response makes the count 6.
                    // That is over 5, so Wi-Fi is promoted if wifiRssi is above -70. Otherwise the
                    // count keeps rising and every later fast response retries the promotion.
                    goodWifiDnsCount++;
                    // Wifi is good, promote after n results
                    if (goodWifiDnsCount > 5) {
                        if (isWifiSignalGood()) {
                            log.warn("Wifi good: time={} goodWifiDNSCount={}, signal={}/{} wifiDns={} cellDns={}", waitTime, goodWifiDnsCount, wifiRssi, rssi, wifiDns.toString(), cellDns.toString());
                            switchPrimary(WIFI);
                        } else {
                            log.debug("Wifi good: goodWifiDNSCount={}, rssi={} too low ", goodWifiDnsCount, wifiRssi);
                        }
                    } else {
                        log.debug("Good wifi: time={} goodWifiDNSCount={}", waitTime, goodWifiDnsCount);
                    }
                }
            }
            return;
        }

        // A cellular DNS answer proves cellular is responding, which lifts the block that
        // isWifiBad applies when cellular looks dead.
        cellDns.addTime(waitTime);
        this.cellUnresponsive = false;
    }

    /**
     * A null list is ignored, which is what unknown connection types produce. Once the list
     * reaches the window size, the oldest entry is dropped before appending, so the list stays
     * bounded at that size.
     */
    public final void addTimestamp(LinkedList<Long> times) {
        if (times != null) {
            synchronized (times) {
                if (times.size() == getDnsWindowSize()) {
                    times.removeFirst();
                }
                times.add(System.currentTimeMillis());
            }
        }
    }

    @Override
    public boolean tryConnect(ConnectionController.ConnectionListener socket, ConnectionType nextConnectionType, int id) {
        boolean result = false;
        if (nextConnectionType != null && isConnectionValid(nextConnectionType)) {
            if (nextConnectionType == WIFI) {
                result = bindToWifi(socket, id);
                log.debug("Bound id={} to wi-fi: {}", id, result);
            } else if (nextConnectionType == CELLULAR) {
                result = bindToCellular(socket);
                log.debug("Bound id={} to cellular: {}", id, result);
            } else {
                Diagnostics.assertWithMessage(false, "Unexpected connection type: {}" + nextConnectionType);
            }

            updateNextConnectionType();
        } else {
            log.debug("bindSocketToNetwork: nextConnectionType={} no update possible.", nextConnectionType);
        }
        return result;
    }

    @Override
    public void setHosts(String[] arrayList) {
        // Replaces the whole allow list. Duplicate entries collapse in the set.
        userAgentAllowList.clear();
        for (String key : arrayList) {
            userAgentAllowList.add(key);
        }
    }

    @Override
    public boolean onResult(PassThroughHandler handler, boolean firstReadOccurred, HttpRequest httpRequest, Boolean isPostRequest) {
        // If we haven't received anything, it's safe to retry
        boolean result;
        if (!firstReadOccurred && doubleTapEnabled && (isPostRequest == null || !isPostRequest)) {
            int flags = StreamUtils.DEFAULT_FLAGS;
            boolean isPost = httpRequest != null && httpRequest.requestLine != null
                    && "POST".equalsIgnoreCase(httpRequest.requestLine.method);
            result = !isPost;
        } else {
            result = false;
        }
        if (log.isDebugEnabled()) {
            log.debug("canRetryWrite: {} id={}, firstReadOccurred={}, httpRequest={}, isPostRequest={}", result, handler, firstReadOccurred, httpRequest == null ? "<NULL>" : httpRequest.requestLine, isPostRequest);
        }
        return result;
    }

    @Override
    public void onStart(PassThroughHandler handler) {
        if (doubleTapEnabled) {
            log.debug("Closed id={} on {}", handler.connectionId, handler.getConnectionType());
            removeWaitingHandler(handler);
        }
    }

    @Override
    public void onStop(PassThroughHandler handler) {
        ConnectionType connUsedType = handler.getConnectionType();
        if (connUsedType == ConnectionType.ROAMING) {
            connUsedType = ConnectionType.CELLULAR;
        }
        log.warn("onDoubleTapWin: id={}, connectionType={} statSource={}", handler, connUsedType, handler.getRemoteHost());
        if (doubleTapEnabled) {
            if (connUsedType == CELLULAR) {
                BondingMode mode = BondingMode.DOUBLETAPPED_CELLULAR;
                handler.logger.debug("LB: next bonding mode {}", mode);
                handler.bondMode = mode;
                // Reset consecutive good wifi request count
                goodWifiRequestCount = 0;
                // The streak only grows while Wi-Fi is primary, because of the short-circuit.
                // Example: two cellular wins with no Wi-Fi first response in between give 2, which
                // switches primary to cellular.
                if (primaryConnectionType != CELLULAR && consecutiveCellularDoubleTaps.incrementAndGet() >= 2) {
                    log.warn("DT: {} consecutive cellular DTs, requesting primary to cellular: signal={}/{}",
                            consecutiveCellularDoubleTaps.get(), wifiRssi, rssi);
                    switchPrimary(CELLULAR);
                    // Marks the request whose win caused the switch.
                    handler.statsFlagB = true;
                }
            } else if (connUsedType == WIFI) {
                BondingMode mode = BondingMode.WIFI_BONDING_ENABLED;
                handler.logger.debug("LB: next bonding mode {}", mode);
                handler.bondMode = mode;
                onWifiGood();
                if (primaryConnectionType == CELLULAR) {
                    // Mirrors the DNS path in setTimeout: more than 5 Wi-Fi wins while cellular is
                    // primary promote Wi-Fi, provided the signal is good.
                    goodWifiRequestCount++;
                    // Promote Wi-Fi after more than 5 Wi-Fi wins
                    if (goodWifiRequestCount > 5) {
                        if (isWifiSignalGood()) {
                            log.debug("Wifi good: goodWifiRequestCount={}, rssi={}", goodWifiRequestCount, wifiRssi);
                            switchPrimary(WIFI);
                        } else {
                            log.debug("Wifi good: goodWifiRequestCount={}, rssi={} too low ", goodWifiRequestCount, wifiRssi);
                        }
                    } else {
                        log.debug("Good wifi: goodWifiRequestCount={}", goodWifiRequestCount);
                    }
                }
            } else {
                Diagnostics.assertWithMessage(false, "Unexpected connection type: " + connUsedType);
            }
        }
    }

    @Override
    public ConnectionType getConnectionType() {
        return primaryConnectionType;
    }

    @Override
    public ResultCallback<Integer> getRetryCallback() {
        // Each call returns a new callback bound to this manager.
        return new ResponseCompleteCallback(this);
    }

    @Override
    public void addListener(ConnectionController.ConnectionCallback callback) {
        synchronized (listeners) {
            listeners.add(callback);
            log.debug("Added listener {}", callback);
        }
        // After registering, reports the current state of both paths through PathManager, cellular
        // first. A path whose getNetworkOrThrow fails is reported as disconnected instead.
        PathManager pathManager = (PathManager) this;
        try {
            pathManager.handleNetworkAvailable(CELLULAR, pathManager.cellPath.getNetworkOrThrow(), false);
        } catch (WrappedException e) {
            pathManager.notifyDisconnected(CELLULAR);
        }
        try {
            pathManager.handleNetworkAvailable(WIFI, pathManager.wifiPath.getNetworkOrThrow(), false);
        } catch (WrappedException e) {
            pathManager.notifyDisconnected(WIFI);
        }
    }

    @Override
    public void setStatus(String status) {
        try {
            wifiBondingPercent = Integer.parseInt(status);
        } catch (NumberFormatException e) {
            log.error("providePathManager: '" + status + "' bad format");
        }
        log.warn("Wi-fi bonding percent: " + wifiBondingPercent);
        if (wifiBondingPercent > 100) {
            wifiBondingPercent = 100;
        }
        if (wifiBondingPercent < 0) {
            wifiBondingPercent = 0;
        }
        connectionWeights[0] = 100 - wifiBondingPercent;
        connectionWeights[1] = wifiBondingPercent;
        totalWeight = connectionWeights[0] + connectionWeights[1];
        log.debug("Load balancing pct: {}", status);
    }

    @Override
    public boolean shouldRetry(PassThroughHandler handler, Exception e) {
        log.warn("onConnectException: id={}, exception={}", handler, e);
        // A failed connect is retried only when double tap is on and the failure is an I/O or
        // unresolved-address error, the same rule handleError uses.
        return doubleTapEnabled && (e instanceof IOException || e instanceof UnresolvedAddressException);
    }

    @Override
    public ConnectionType connect(PassThroughHandler source, InetSocketAddress remoteAddr, ProxySession proxySession) {
        boolean forceWifi;
        // Wi-Fi is forced when bonding is off for the request, or when Wi-Fi is allowed behind a
        // captive portal. In the first branch bondingEnabled is true, so forceWifi ends up false.
        if ((!captivePortal || wifiOverCaptive == null || !wifiOverCaptive) && source.bondingEnabled) {
            forceWifi = source.getConnectionType() == WIFI && !source.bondingEnabled;
        } else {
            log.debug("Force binding to WiFi: captive={}/{} to={}", captivePortal, wifiOverCaptive, remoteAddr);
            forceWifi = true;
        }
        ConnectionType connectionType;
        boolean success;
        if (forceWifi) {
            connectionType = WIFI;
            success = bindWithCallback(source.getSocketWrapper(), connectionType, remoteAddr, source.connectionId, proxySession, new BondingModeCallback(this, source, connectionType));
        } else {
            ConnectionType requestedType = source.getConnectionType();
            connectionType = CELLULAR;
            boolean connectionAllowed;
            // Binding straight to cellular requires a non-empty allow list and an exactly matching
            // User-Agent. A missing request or missing headers leaves userAgent null and denies
            // it.
            if (requestedType != CELLULAR || source.bondingEnabled) {
                if (!userAgentAllowList.isEmpty()) {
                    HttpMessage httpMessage = source.request;
                    String userAgent;
                    if (httpMessage != null && httpMessage.headers != null) {
                        userAgent = httpMessage.headers.getFirstValue(Headers.HeaderName.USER_AGENT);
                    } else {
                        userAgent = null;
                    }
                    connectionAllowed = userAgent != null && userAgentAllowList.contains(userAgent);
                } else {
                    connectionAllowed = false;
                }
            } else {
                connectionAllowed = true;
            }

            if (connectionAllowed) {
                success = bindWithCallback(source.getSocketWrapper(), connectionType, remoteAddr, source.connectionId, proxySession, new BondingModeCallback(this, source, connectionType));
            } else if (doubleTapEnabled) {
                synchronized (waitingHandlers) {
                    if (waitingHandlers.contains(source.state)) {
                        ResponseListener parent = source.state;
                        // The parent is already waiting. Only a child marked doubleTap proceeds,
                        // binding to the network opposite the parent's. Any other child gets no
                        // network, and the method returns the session's default.
                        if (!source.doubleTap) {
                            connectionType = null;
                        } else {
                            connectionType = getOtherConnectionType(((ClientConnection) parent).getConnectionType());
                            if (connectionType != null) {
                                if (!bindWithCallback(source.getSocketWrapper(), connectionType, remoteAddr, source.connectionId, proxySession, new BondingModeCallback(this, source, connectionType))) {
                                    connectionType = null;
                                } else {
                                    log.debug("DT: id={} starting second connection on {}", source.connectionId, connectionType);
                                    // The second connection starts its pending-stat count from
                                    // zero.
                                    source.pendingStatCount = 0;
                                }
                            }
                        }
                    } else if (!doubleTapEnabled) {
                        connectionType = null;
                    } else {
                        // First connection for this parent. It uses the preferred network, and the
                        // parent is queued and the task kicked before binding. If the bind fails,
                        // the parent stays queued.
                        connectionType = source.preferredConnectionType;
                        if (connectionType != null) {
                            if (source.state == null) {
                                log.warn("DT: PTH {} with no parent, not adding to wait list", source);
                            } else {
                                log.debug("DT: Adding id={} to list", source.connectionId);
                                waitingHandlers.add(source.state);
                                scheduleDoubleTapTask(true);
                                if (!bindWithCallback(source.getSocketWrapper(), connectionType, remoteAddr, source.connectionId, proxySession, new BondingModeCallback(this, source, connectionType))) {
                                    connectionType = null;
                                } else {
                                    log.debug("DT: id={} starting first connection on {}", source.connectionId, connectionType);
                                }
                            }
                        }
                    }
                }
                success = connectionType != null;
            } else if (!loadBalancer.full) {
                success = false;
                connectionType = null;
            } else {
                // Load balancing is on: bind to the type that selectType stored as preferred, if
                // there is one.
                connectionType = source.preferredConnectionType;
                if (connectionType != null && !bindWithCallback(source.getSocketWrapper(), connectionType, remoteAddr, source.connectionId, proxySession, new BondingModeCallback(this, source, connectionType))) {
                    connectionType = null;
                }
                success = connectionType != null;
            }
        }
        int handleId = source.connectionId;
        String statSource = source.getRemoteHost();
        log.debug("onRequestStarted: id={} connectionTypeUsed={}", handleId, connectionType);
        // Track outstanding Wi-Fi requests only while load balancing has pending requests
        CacheStatus status = loadBalancer;
        // Only Wi-Fi binds are tracked, and only while load balancing has pending requests.
        // setRetryCount(0) empties the set.
        if (status.full && status.pending > 0 && connectionType == WIFI) {
            status.handles.add(handleId);
            if (CacheStatus.logger.isDebugEnabled()) {
                CacheStatus.logger.debug("LB: id={} outstanding {} added from {} to {}", handleId, status.handles.size(), statSource, remoteAddr);
            }
        }
        // Falls back to the proxy session's default type whenever no network was bound.
        return !success || connectionType == null ? proxySession.getConnectionType() : connectionType;
    }

    @Override
    public void reset() {
        wifiDns.clear();
        cellDns.clear();
        consecutiveCellularDoubleTaps.set(0);
    }

    @Override
    public void setConnectionType(ConnectionType type) {
        log.warn("onConnectionChange: currentActiveNetwork=" + type);
    }

    /**
     * Counts timestamps strictly younger than the window. Example: now 10000, times [7000, 8500,
     * 9990], window 2000: the ages are 3000, 1500 and 10, so the count is 2.
     */
    public int countRecent(LinkedList<Long> times, long timeWindow) {
        long now = System.currentTimeMillis();
        synchronized (times) {
            int dtCount = 0;
            for (Long time : times) {
                if (now - time < timeWindow) {
                    dtCount++;
                }
            }
            return dtCount;
        }
    }

    @Override
    public boolean setEnabled(boolean value) {
        log.warn("CP: captive: {}, was {}", value, captivePortal);
        boolean captiveChanged = (value != captivePortal);
        if (captiveChanged) {
            wifiOverCaptive = null;
        }
        captivePortal = value;
        return captiveChanged;
    }

    /**
     * Refuses non-Wi-Fi binds to addresses the proxy session reports as blocked. The finally block
     * reports the result to the callback even if a bind throws. The callback must be a
     * BondingModeCallback because of the cast. Like tryConnect, the draw advances after each valid
     * attempt.
     */
    public boolean bindWithCallback(ConnectionController.ConnectionListener socket, ConnectionType nextConnectionType, InetSocketAddress remoteAddr, int id, ProxySession proxySession, ResultCallback<Boolean> callback) {
        boolean result = false;
        try {
            if (nextConnectionType != null && isConnectionValid(nextConnectionType)
                    && !(nextConnectionType != WIFI && proxySession.isBlocked(remoteAddr))) {
                if (nextConnectionType == WIFI) {
                    result = bindToWifi(socket, id);
                    log.info("Bound id={} to wi-fi: {}", id, result);
                } else if (nextConnectionType == CELLULAR) {
                    result = bindToCellular(socket);
                    log.info("Bound id={} to cellular: {}", id, result);
                } else {
                    Diagnostics.assertWithMessage(false, "Unexpected connection type: {}" + nextConnectionType);
                }
                updateNextConnectionType();
            } else {
                log.info("bindSocketToNetwork: nextConnectionType={} no update possible.", nextConnectionType);
            }
        } finally {
            ((BondingModeCallback) callback).callback(result);
        }
        return result;
    }

    @Override
    public void recordTime(ConnectionType connType, long connectTime) {
        if (doubleTapEnabled) {
            if (connType == WIFI && isWifiBad(connectTime)) {
                log.warn("Wifi bad: waittime={} goodWifiDNSCount={}, rssi={} wifidns={} celldns={}", connectTime, goodWifiDnsCount, wifiRssi, wifiDns, cellDns);
                goodWifiDnsCount = 0;
                switchPrimary(CELLULAR);
            } else if (connType == CELLULAR) {
                if (connectTime > 2000L) {
                    this.cellUnresponsive = true;
                    log.warn("cellUnresponsive={} waitTime={}", true, connectTime);
                } else {
                    this.cellUnresponsive = false;
                    log.trace("cellUnresponsive={} waitTime={}", false, connectTime);
                }
            }
        }
    }

    /**
     * Check if the newest minConnectTimes entries are all within maxTimeIntervalInMs of now.
     */
    public final boolean hasRecentConnections(LinkedList<Long> connectTimes, int minConnectTimes, long maxTimeIntervalInMs) {
        boolean hasRecentConnects = false;
        if (connectTimes != null) {
            synchronized (connectTimes) {
                if (connectTimes.size() >= minConnectTimes) {
                    Iterator<Long> it = connectTimes.descendingIterator();
                    long now = System.currentTimeMillis();
                    hasRecentConnects = true;
                    for (int i = 0; i < minConnectTimes; i++) {
                        try {
                            long connectTime = it.next();
                            if (now - connectTime > maxTimeIntervalInMs) {
                                hasRecentConnects = false;
                                break;
                            }
                        } catch (NoSuchElementException ex) {
                            hasRecentConnects = false;
                            break;
                        }
                    }
                }
            }
        }
        return hasRecentConnects;
    }

    @Override
    public boolean isConnected() {
        if (loadBalancer.full) {
            return true;
        }
        if (doubleTapEnabled) {
            return true;
        }
        return false;
    }

    /**
     * Checks the waiting double-tap handlers and opens the connection on the other network for
     * those that are forced or whose wait exceeded the timeout.
     */
    public void checkWaitingHandlers(boolean force) {
        List<ResponseListener> copy;
        synchronized (waitingHandlers) {
            // A clone is taken under the lock, so the loop runs without holding it while handlers
            // connect or close.
            copy = (List<ResponseListener>) waitingHandlers.clone();
        }
        long now = System.currentTimeMillis();

        boolean debugEnabled = log.isDebugEnabled();
        boolean canConnectOtherNetwork = false;
        if (debugEnabled) {
            log.debug("DT: Checking {} waiting handlers {}", copy.size(), Arrays.toString(copy.toArray(new ClientConnection[0])));
        }
        for (ResponseListener listener : copy) {
            ClientConnection client = (ClientConnection) listener;
            Exchange requestHandler = client.requestHandler;
            long handlerSentTime = requestHandler == null ? 0 : requestHandler.requestStart;
            long waitTime = now - handlerSentTime;
            ConnectionType connectionUsed = client.getConnectionType();
            PassThroughHandler handler = (PassThroughHandler) client.requestHandler;

            if (handler != null) {
                try {
                    // A handler with ourKey set can always switch. Without it, an IPv4 remote is
                    // never switched. An IPv6 remote is switched only when the other network's
                    // path has IPv6, and a missing path counts as no.
                    if (handler.ourKey == null) {
                        if (!(handler.remoteAddress.getAddress() instanceof Inet6Address)) {
                            canConnectOtherNetwork = false;
                        } else {
                            ConnectionType otherType = getOtherConnectionType(client.getConnectionType());
                            PathManager pathManager = (PathManager) this;
                            PathManager.NetworkPath path;
                            if (otherType == WIFI) {
                                path = pathManager.wifiPath;
                            } else {
                                path = pathManager.cellPath;
                            }
                            if (path == null) {
                                throw new WrappedException("Network not available: " + otherType);
                            }
                            canConnectOtherNetwork = path.hasIpv6;
                        }
                    } else {
                        canConnectOtherNetwork = true;
                    }
                } catch (WrappedException ne) {
                    canConnectOtherNetwork = false;
                }
            }

            if (!canConnectOtherNetwork) {
                log.debug("{} Can't connect to other network, skipping ", client);
                // A handler that cannot switch networks is skipped for this run and the rest of the
                // list is still processed. A null request handler is also skipped, because the
                // flag is reset to false after each entry.
                continue;
            }
            if (force) {
                log.debug("{} Forcing double tap", client);
                handleDoubleTapResult(client, true);
            } else if (handlerSentTime != 0 && waitTime > 1000L) {
                log.debug("{} DT timeout reached: used {} waited {} ********************************************************", client, connectionUsed, waitTime);
                handleDoubleTapResult(client, false);
            } else if (waitTime > 10000) {
                log.warn("{} excessive wait: sent={} waited={} hasTO={} isConnTO={}", client, handlerSentTime, waitTime, client.isTimedOut(), client.isConnectionTimedOut());
            } else {
                log.debug("{} DT timeout not reached: sent={} waited={}", client, handlerSentTime, waitTime);
            }
            // Reset so that a null request handler in the next entry, which skips the check above,
            // is also skipped.
            canConnectOtherNetwork = false;
        }
    }

    @Override
    public void setRetryCount(int newCount) {
        CacheStatus status = loadBalancer;
        status.pending = newCount;
        if (newCount == 0) {
            status.handles.clear();
        }
    }

    public void clearNotifyTimes() {
        boolean removeNotification = false;
        // The notification is cancelled only if one was shown or recently ended. The cancel runs
        // after the array lock is released.
        synchronized (notifyTimes) {
            log.info("Notify bonding, clearing: times={}", notifyTimes);
            bondingNotifyStart = 0;
            removeNotification = notifyTimes[0] > 0 || notifyTimes[1] > 0;
            notifyTimes[0] = 0;
            notifyTimes[1] = 0;
        }
        if (removeNotification) {
            notifier.cancelNotification(15);
        }
    }

    @Override
    public void recordAttempt(ConnectionType connUsedType, long readTime) {
        LinkedList<Long> readTimes = null;
        if (connUsedType == CELLULAR) {
            readTimes = cellReadTimes;
        } else if (connUsedType == WIFI) {
            readTimes = wifiReadTimes;
        }
        addTimestamp(readTimes);
        try {
            log.debug("{} readTimes: {}", connUsedType, readTimes);
        } catch (Exception e) {
        }
        if (Diagnostics.debugEnabled && connUsedType == WIFI) {
            if (++readLogCounter % 30 == 0) {
                readLogCounter = 0;
                log.warn(connUsedType + " data in:  DTcount=" + countRecent(wifiReadTimes, 2000) + " rssi=" + wifiRssi + " readTimes=" + wifiReadTimes);
            }
        }
    }

    public void handleDoubleTapResult(ClientConnection client, boolean openOtherNetwork) {
        // When forced, a failed second connect closes the client. After a timeout, the failure is
        // only logged, and the parent stays queued for the next run. A parent with no type is not
        // retried.
        if (openOtherNetwork) {
            if (!client.doubleTapConnect()) {
                log.error("DT: id={}, connectOtherNetwork failed, closing...", client.id);
                client.close();
            }
        } else {
            ConnectionType connType = client.getConnectionType();
            ConnectionType desiredType = getOtherConnectionType(connType);
            log.debug("DT: id={} Handler={}, desired={}", client.id, connType, desiredType);
            if (connType != null && !client.doubleTapConnect()) {
                log.error("DT: id={}, connectOtherNetwork failed, going to retry", client.id);
            }
        }
    }

    @Override
    public ConnectionType selectType(PassThroughHandler handler) {
        BondingMode mode = BondingMode.WIFI_BONDING_ENABLED;
        BondingMode disabled = BondingMode.WIFI_BONDING_DISABLED;
        if (isConnected() && isCellularConnected()) {
            // The notification appears once cellular has been primary for more than 10 s after
            // taking over from Wi-Fi. Example: start 5000 and now 16000 gives 11000, so it is
            // shown, and the stats task is queued at once. notifyTimes[0] then blocks a repeat.
            if (bondingNotifyStart > 0) {
                Diagnostics.assertTrue(primaryConnectionType == CELLULAR);
                synchronized (notifyTimes) {
                    if (notifyTimes[0] == 0) {
                        long now = System.currentTimeMillis();
                        long start = bondingNotifyStart;
                        boolean shouldNotify;
                        if (now - start > 10000) {
                            notifyTimes[0] = now;
                            notifyTimes[1] = 0;
                            shouldNotify = true;
                        } else {
                            shouldNotify = false;
                        }
                        log.info("Notify bonding: start={} notifyTimes={}", start, notifyTimes);
                        if (shouldNotify) {
                            notifier.startSessionWithOptions(15,
                                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifBondActiveTitle.name()),
                                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifBondActiveText.name()),
                                    true, true, true,
                                    FeatureUIConfig.getFeatureWebsite(FeatureType.BONDING));
                            TaskScheduler.INSTANCE.scheduleTask(new StatsReportTask(this), 0L, 0L);
                        }
                    }
                }
            } else {
                // The first call after bonding stops records the stop time. A call more than 60 s
                // later clears the notification.
                synchronized (notifyTimes) {
                    if (notifyTimes[0] > 0) {
                        log.debug("No longer actively bonding to cell");
                        notifyTimes[0] = 0;
                        notifyTimes[1] = System.currentTimeMillis();
                    } else if (notifyTimes[1] > 0 && System.currentTimeMillis() - notifyTimes[1] > 60000L) {
                        clearNotifyTimes();
                    }
                }
            }

            // Wi-Fi is forced while cellular is roaming, unless roaming load balancing is enabled.
            if (isWifiConnected() && isCellularRoaming() && !(settings.getBoolean(PrefKey.WIFI_LOADBAL_ROAMING))) {
                log.debug("LB: WIFI primary, forcing WIFI because Cellular is roaming and LB disabled for roaming");
                handler.logger.debug("LB: next bonding mode {}", mode);
                handler.bondMode = mode;
                return ConnectionType.WIFI;
            }
            // A cellular primary means Wi-Fi was judged bad, so every request goes to cellular.
            if (primaryConnectionType == CELLULAR) {
                log.debug("LB: CELLULAR primary, e.g. wifi bad, forcing CELLULAR");
                BondingMode cellularMode = BondingMode.DOUBLETAPPED_CELLULAR;
                handler.logger.debug("LB: next bonding mode {}", cellularMode);
                handler.bondMode = cellularMode;
                return CELLULAR;
            }
        }

        boolean bonding = isConnected() && isWifiConnected() && isCellularConnected();
        if (log.isTraceEnabled()) {
            log.trace("bonding={} wifi={} cell={}", isConnected(), isWifiConnected(), isCellularConnected());
        }
        ConnectionType nextConnectionType = null;
        if (!bonding) {
            log.debug("LB: Do not have both networks, returning NULL to let caller use default");
            handler.logger.debug("LB: next bonding mode {}", disabled);
            handler.bondMode = disabled;
            return null;
        }
        // Throttled requests on a roaming stream stay on Wi-Fi unless the preference allows
        // balancing them. Otherwise, when every slot is pending Wi-Fi is chosen, and if not, the
        // type from the last weighted draw is used.
        if (loadBalancer.full) {
            if (primaryConnectionType != CELLULAR && handler.state != null
                    && ((ClientConnection) handler.state).throttle.context.getStreamFactory().isRoaming()
                    && ((ClientConnection) handler.state).throttle.throttleRule != null
                    && !(settings.getBoolean(PrefKey.LOAD_BALANCE_THROTTLED_REQUESTS))) {
                // Throttled request, but not requesting LB of those, bind to WiFi
                if (log.isDebugEnabled()) {
                    log.debug("LB: binding to WiFi for throttled request: to={}", handler.getRemoteAddressString());
                }
                nextConnectionType = WIFI;
            } else {
                CacheStatus.StatusSnapshot status = loadBalancer.getStatus();
                if (status.allPending) {
                    CacheStatus balancer = loadBalancer;
                    boolean wifiConnected = isWifiConnected();
                    boolean cellularConnected = isCellularConnected();
                    if (balancer.full && wifiConnected && cellularConnected) {
                        if (balancer.getStatus().allPending) {
                            nextConnectionType = WIFI;
                        } else {
                            nextConnectionType = CELLULAR;
                        }
                        CacheStatus.logger.debug("LB: nextConnectionType={}, outstanding wifi requests={}", nextConnectionType,
                                balancer.handles.size());
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("LB: threshold, openPendingWifis={} next={}", status.handleCount, nextConnectionType);
                    }
                } else {
                    nextConnectionType = this.nextConnectionType;
                    if (nextConnectionType == ConnectionType.CELLULAR) {
                        // A cellular pick records the idle count from the snapshot on the handler.
                        handler.pendingStatCount = status.idleCount;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("LB: %, openPendingWifis={} overThreshold={} next={}", status.handleCount, status.idleCount, nextConnectionType);
                    }
                }
            }
        }
        // With double tap on, an undecided request follows the primary network.
        if (doubleTapEnabled) {
            if (nextConnectionType == null) {
                nextConnectionType = primaryConnectionType;
            }
            log.debug("LB: using={} primaryConnectionType={}", nextConnectionType, primaryConnectionType);
        }
        // A null choice at this point reaches the assertion branch and gets WIFI_BONDING_DISABLED.
        if (nextConnectionType != ConnectionType.WIFI) {
            if (nextConnectionType == ConnectionType.CELLULAR) {
                mode = BondingMode.LOADBALANCED_CELLULAR;
            } else {
                Diagnostics.assertWithMessage(false, "Unexpected connection type: {}" + nextConnectionType);
                mode = disabled;
            }
        }
        handler.logger.debug("LB: next bonding mode {}", mode);
        handler.bondMode = mode;
        return nextConnectionType;
    }

    public void onConnected(ConnectionType connectionType, List<InetAddress> addresses) {
        // Double tap and load balancing are both turned off when Wi-Fi is involved and the
        // cellular path lacks IPv4. A missing cellular path counts as IPv4, so bonding stays
        // allowed. Each setter refreshes connections when its value changes.
        if (settings.getBoolean(PrefKey.CHECK_BONDING_ALLOWED)) {
            boolean cellularIsV4;
            try {
                if (connectionType == WIFI || isWifiConnected()) {
                    PathManager.NetworkPath cellPath = ((PathManager) this).cellPath;
                    if (cellPath == null) {
                        throw new WrappedException("Network not available: " + CELLULAR);
                    }
                    cellularIsV4 = cellPath.hasIpv4;
                } else {
                    cellularIsV4 = true;
                }
            } catch (WrappedException ne) {
                cellularIsV4 = true;
            }
            if (!cellularIsV4) {
                log.warn("Disabling bonding for IPv6-only cellular");
            } else {
                log.debug("Bonding allowed for {}", connectionType);
            }
            setAllowed(JsonUtils.isBondingAllowed(settings) && cellularIsV4);
            setProtected(JsonUtils.isSecureBondingEnabled(settings) && cellularIsV4);
        }
        // Then every listener receives the new addresses, each call guarded so one failure does
        // not stop the rest.
        synchronized (listeners) {
            for (ConnectionController.ConnectionCallback callback : listeners) {
                try {
                    callback.onAddresses(connectionType, addresses);
                } catch (Exception e) {
                    log.warn("onConnected error", e);
                }
            }
        }
    }

    @Override
    public void setPort(int tunnelPort) {
        requestCount = tunnelPort;
        refreshConnections();
    }

    public void notifyDisconnected(ConnectionType connectionType) {
        synchronized (listeners) {
            for (ConnectionController.ConnectionCallback callback : listeners) {
                try {
                    callback.onConnectionFailed(connectionType);
                } catch (Exception e) {
                    log.warn("onDisconnected error", e);
                }
            }
        }
    }

    @Override
    public void setDelay(int rssi2) {
        rssi = rssi2;
    }

    @Override
    public void setSecure(boolean dnssec) {
        totalDnsCount++;
        if (dnssec) {
            dnsHeartbeat++;
        }
        if (totalDnsCount % 100 == 0) {
            log.warn("Total DNS: " + totalDnsCount + " heartbeat: " + dnsHeartbeat);
        }
    }

    /**
     * Return the corresponding network type if the given type is WIFI or CELLULAR.
     */
    public ConnectionType getOtherConnectionType(ConnectionType type) {
        ConnectionType desiredConnectionType;
        if (type == WIFI) {
            desiredConnectionType = CELLULAR;
        } else if (type == CELLULAR || type == ConnectionType.ROAMING) {
            desiredConnectionType = WIFI;
        } else {
            // Roaming maps to Wi-Fi like cellular. NONE or null yield null without tripping the
            // assertion. Any other type asserts.
            Diagnostics.assertWithMessage(type == ConnectionType.NONE || (type == null), "Unexpected network type: " + type);
            desiredConnectionType = null;
        }
        return desiredConnectionType;
    }

    /**
     * The window must hold at least as many entries as either threshold, or hasRecentConnections
     * could never succeed. Example: thresholds 3 and 5 give 10 normally and 50 in debug. In debug
     * the preferences are read on every call.
     */
    public final int getDnsWindowSize() {
        if (Diagnostics.debugEnabled) {
            return Math.max(50, Math.max(settings.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD), settings.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD)));
        } else {
            if (cachedWindowSize == null) {
                cachedWindowSize = Integer.valueOf(Math.max(10, Math.max(settings.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD), settings.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD))));
            }
            return cachedWindowSize;
        }
    }

    /**
     * Sets whether Wi-Fi may be used while behind a captive portal.
     */
    @Override
    public void setPaused(boolean ignoreCaptivePortal) {
        log.warn("CP: use wifi while captive: {}", ignoreCaptivePortal);
        this.wifiOverCaptive = ignoreCaptivePortal;
    }

    public boolean isWifiSignalGood() {
        // Strictly greater, so a reading of exactly -70 does not count as good.
        return wifiRssi > -70;
    }

    /**
     * Processes the waiting double-tap handlers.
     */
    public void run() {
        log.debug("DT: Running DT task");
        if (doubleTapEnabled) {
            checkWaitingHandlers(false);
            // Locks are taken in the order waitingHandlers then dtLock, the same order connect and
            // removeWaitingHandler use through scheduleDoubleTapTask.
            synchronized (waitingHandlers) {
                // Reschedule this once per second, for as long as we actually have waiting handlers.
                if (waitingHandlers.size() > 0) {
                    synchronized (dtLock) {
                        log.debug("DT: Submitted next DT task");
                        // The next check runs 1000 ms later. The chain stops once the list is
                        // empty, and connect restarts it through scheduleDoubleTapTask(true).
                        dtFuture = TaskScheduler.INSTANCE.scheduleTask(this, 1000L, 0L);
                    }
                } else {
                    log.debug("DT: No more waiting handlers");
                }
            }
        }
        log.debug("DT: Ending DT task");
    }

    public boolean isConnectionValid(ConnectionType nextConnectionType) {
        boolean result;
        // The switch relies on the enum order WIFI, CELLULAR, then a third value. A null type
        // throws on ordinal, which is why both binding methods check for null first.
        switch (nextConnectionType.ordinal()) {
            case 0: // WIFI
            // Wi-Fi also counts as usable behind a captive portal when that has been allowed.
            result = isWifiConnected() || (captivePortal && (wifiOverCaptive != null && wifiOverCaptive));
            break;
            case 1: // CELLULAR
            result = isCellularConnected();
            break;
            case 2:
            result = false;
            break;
            default:
            result = false;
            Diagnostics.assertWithMessage(false, "Unexpected connection type: {}" + nextConnectionType);
        }
        log.trace("{}: isValid={}", nextConnectionType, result);
        return result;
    }

    @Override
    public void setWifiOnly(boolean value) {
        connectivityAllowed = value;
    }

    @Override
    public void onFailure(PassThroughHandler handler) {
        log.debug("onFirstResponse {}", handler);
        if (doubleTapEnabled) {
            log.debug("Connected id={} on {}, statSource={}", handler.connectionId, handler.getConnectionType(), handler.getRemoteHost());
            removeWaitingHandler(handler);
            ConnectionType connectionType = handler.getConnectionType();

            // Reset consecutive cellular DTs if we connected over wifi
            if (connectionType == WIFI) {
                log.debug("DT: connected on wifi, cleared cellular DT streak");
                consecutiveCellularDoubleTaps.set(0);
            }

            // doubleTapEnabled is checked again under the instance lock, which serializes updates
            // to the ring buffer.
            synchronized (this) {
                if (doubleTapEnabled) {
                    // Remove the previous entry, if there is one
                    if (recentConnectionTypes[recentIndex] == WIFI) {
                        recentWifiCount--;
                    }
                    // Add this entry, update connectionType and recent count
                    recentConnectionTypes[recentIndex] = connectionType;
                    if (connectionType == WIFI) {
                        recentWifiCount++;
                    }
                    if (++recentIndex >= recentConnectionTypes.length) {
                        recentIndex = 0;
                    }
                    LinkedList<Long> times = null;
                    if (connectionType == CELLULAR) {
                        times = cellConnectTimes;
                    } else if (connectionType == WIFI) {
                        times = wifiConnectTimes;
                    }
                    addTimestamp(times);
                    try {
                        log.debug("{} connectionTimes: {}", (connectionType), (times));
                    } catch (Exception e) {
                    }
                }
            }

            refresh();

            if (Diagnostics.debugEnabled && connectionType == WIFI) {
                if (++connectLogCounter % 10 == 0) {
                    connectLogCounter = 0;
                    log.warn(connectionType + " connected:  DTcount=" + countRecent(wifiConnectTimes, 2000) + " rssi=" + wifiRssi + " connectTimes=" + wifiConnectTimes);
                }
            }
        }
        // Updated for every first response, including when double tap is off.
        lastResponseTime.set(System.currentTimeMillis());
    }

    public void scheduleDoubleTapTask(boolean forceResubmit) {
        // Passing false does nothing. With true, a task is submitted immediately, unless a
        // previous one is still not done.
        if (forceResubmit) {
            synchronized (dtLock) {
                Marked.Tag2 current = dtFuture;
                if (current != null && !((TaskScheduler.ScheduledTaskHandle) current).future.isDone()) {
                    log.debug("DT: Skipping submit, already submitted");
                } else {
                    log.debug("DT: Submitted DT task immediate");
                    dtFuture = TaskScheduler.INSTANCE.scheduleTask(this, 0L, 0L);
                }
            }
        }
    }

    @Override
    public void setProtected(boolean value) {
        log.warn("Load balancing: {}", value);
        setLoadBalancingEnabled(value, true);
    }

    public void removeWaitingHandler(PassThroughHandler handler) {
        synchronized (waitingHandlers) {
            log.debug("Removing id={} from list", handler.connectionId);
            // Removes the handler's parent, so all sibling handlers stop being tracked too. The
            // scheduling call uses false, so it submits nothing.
            waitingHandlers.remove(handler.state);
            scheduleDoubleTapTask(false);
        }
    }

    @Override
    public void addObserver(ConnectionController.ConnectionCallback observer) {
        synchronized (listeners) {
            if (listeners.remove(observer)) {
                log.debug("Removed listener {}", observer);
            } else {
                log.warn("Couldn't remove listener {}", observer);
            }
        }
    }

    /**
     * Does nothing when the value is unchanged. If isActive is false, the value is not stored and
     * the onBondingDisabled hook runs instead. In this class isActive always returns true.
     */
    public void setDoubleTapEnabled(boolean value, boolean refresh) {
        if (doubleTapEnabled == value) {
            return;
        }
        if (isActive()) {
            doubleTapEnabled = value;
            if (refresh) {
                refreshConnections();
            }
        } else {
            onBondingDisabled();
        }
    }

    @Override
    public void setAllowed(boolean value) {
        log.warn("DoubleTap: {}", value);
        setDoubleTapEnabled(value, true);
    }

    /**
     * Same guard as setDoubleTapEnabled, but with no hook when inactive.
     */
    public void setLoadBalancingEnabled(boolean value, boolean refresh) {
        if (loadBalancer.full == value) {
            return;
        }
        if (isActive()) {
            loadBalancer.full = value;
            if (refresh) {
                refreshConnections();
            }
        }
    }

    public void onBondingDisabled() {
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void refresh() {
    }

    public abstract void onWifiGood();

    public abstract boolean bindToCellular(ConnectionController.ConnectionListener socket);

    @Override
    public boolean isSameType(ConnectionType type, ConnectionType expectedType) {
        return type == null || type == expectedType;
    }

    public abstract boolean bindToWifi(ConnectionController.ConnectionListener socket, int connectionId);

    public abstract boolean isCellularConnected();

    public abstract boolean isCellularRoaming();

    public abstract boolean isWifiConnected();

    public abstract void refreshConnections();

    /**
     * Called when Wi-Fi is judged bad or earns promotion, and after two consecutive cellular
     * double-tap wins.
     */
    public abstract void switchPrimary(ConnectionType connectionType);

    /**
     * Fixed window of recent DNS times for one network. addTime and isWifiBad both lock on the
     * instance.
     */
    public static class DnsTimeWindow {
        public final LinkedList<Long> times = new LinkedList<>();
        public final ConnectionType type;
        public Object lastValue;

        public DnsTimeWindow(ConnectionType type) {
            this.type = type;
        }

        public synchronized void addTime(long time) {
            Long aTime = time;
            Diagnostics.assertTrue(times.add(aTime));
            // At the first overflow nothing is removed, because lastValue is still null. The
            // window keeps 11 entries, and the newest is remembered as lastValue. After that, each
            // add drops the oldest entry. The log repeats when the dropped entry is the same Long
            // object as lastValue, compared by reference, normally 11 additions later.
            if (times.size() > 10) {
                Long lastRemovedTime = lastValue != null ? times.remove() : null;
                Object previous = lastValue;
                if ((previous == null) || (previous == lastRemovedTime)) {
                    log.info("Last {} {} DNS times: {}", times.size(), type, times);
                    lastValue = aTime;
                }
            }
        }

        /**
         * Also forgets lastValue, so the next overflow logs again and keeps 11 entries.
         */
        public void clear() {
            times.clear();
            lastValue = null;
        }

        @Override
        public String toString() {
            return times.toString();
        }
    }

    public enum RequestState {
        INACTIVE, REQUESTING, RELEASING, AVAILABLE;

        RequestState() {
        }
    }
}
