/*
 * Keeps wifi and cellular available as two separate Android networks so that sockets can be bound
 * to either one, and decides which of them is primary. Each NetworkPath owns one platform network
 * request and moves through the states INACTIVE, REQUESTING, AVAILABLE and RELEASING. Its
 * NetworkCallback writes the path's fields under the path's own monitor and calls back into the
 * manager to set the primary type, clear DNS lists, report disconnects and pass along DNS servers.
 * Wifi broadcasts and RSSI readings flow through onWifiNetworkInfoChanged, onRssiChanged and
 * onWifiGood, which request or release cellular depending on signal strength. The constructor must
 * create both paths before refreshConnections and the wifi receiver run, because both of those
 * dereference wifiPath and cellPath.
 */
package app.cache.manager;

import android.app.PendingIntent;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.util.ConnectivityPoller;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import app.di.ProxyController;
import portal.notifications.CaptivePortalNotifier;
import app.setup.auth.JsonUtils;
import f.g.q.client.ClientInfo;
import app.alerts.NetworkUtils;
import app.alerts.AlertManager;
import app.prefs.Diagnostics;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.RedirectStateListener;
import app.prefs.ServiceState2;
import app.prefs.WifiSecurityType;
import app.cache.error.WrappedException;
import f.g.k.handles.CacheStatus;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.dimens.DrawableIds;
import app.cache.forwarding.ConnectionController.ConnectionListener;
import app.net.socket.SocketHandle;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.ResponseHandler;
import app.console.DnsStatsTracker;
import app.device.marker.Marker;

/**
 * Most shared state used here is inherited, such as primaryConnectionType guarded by primaryLock,
 * wifiRssi, requestCount, lastTime and cellularDisabled. This class adds the two per-transport
 * paths and the platform wiring.
 */
public class PathManager extends NetworkBondingManager implements RedirectStateListener, CommandListener {
    /**
     * This field is static, so every instance shares one receiver. The constructor registers a
     * receiver only while this field is still null.
     */
    public static volatile BroadcastReceiver wifiReceiver;
    /**
     * This is assigned only in the same constructor branch that registers wifiReceiver.
     * onWifiNetworkInfoChanged and onRssiChanged dereference it without a null check, so they
     * depend on that branch having run.
     */
    public static WifiManager wifiManager;
    /**
     * Holds the time of the last status overlay update. logStatus uses it to refresh at most once
     * per second.
     */
    public long lastStatusTime;
    /**
     * Guards only the compare-and-set of connectionType in setConnectionType.
     */
    public final Object lock = new Object();
    public Context context;
    /**
     * Holds the last connection type that was reported through setConnectionType. It starts as
     * null, so the first non-null report always counts as a change.
     */
    public ConnectionType connectionType;
    public Listener listener;
    public CompressionProxyState proxyState;
    public NetworkPolicy networkPolicy;
    /**
     * The wifi and cellular paths are created once in the injected constructor and are never
     * replaced.
     */
    public NetworkPath wifiPath;
    public NetworkPath cellPath;
    public boolean wifiBondingSupported;

    public PathManager() {
    }

    /**
     * Tracks one transport's network request. State changes happen under this object's monitor,
     * while the platform callback and the 10-second stall checks keep the state in line with what
     * Android actually reports.
     */
    public class NetworkPath {
        public final int transport; // NetworkCapabilities.TRANSPORT_CELLULAR or .TRANSPORT_WIFI
        public final ConnectionType connectionType;
        public ConnectivityManager.NetworkCallback callback;
        /**
         * This is the request state, not only a release flag. AVAILABLE and RELEASING mean that
         * network holds a usable Network. INACTIVE and REQUESTING mean it normally does not.
         */
        public RequestState release =
                RequestState.INACTIVE;
        public Network network = null;
        public NetworkInfo networkInfo = null;

        /**
         * Set to the current time when a request or release begins, and reset to 0 by onAvailable
         * and onLost. The difference from now is compared against 10 seconds to decide whether an
         * operation has stalled.
         */
        public long requestStartTime;
        /**
         * Once set, it stays set until the request completes or the network is lost or released.
         * Later requests OR their override flag into it.
         */
        public boolean requestPending; // whether the pending request should make this network primary

        /**
         * Filled from the link addresses in onAvailable. Both flags stay false if the link
         * properties could not be read.
         */
        public boolean hasIpv4;
        public boolean hasIpv6;
        /**
         * Used only by the cellular workaround in onAvailable to limit wifi toggles to one every 5
         * seconds.
         */
        public long lastToggleTime;

        @SuppressLint("NewApi")
        public NetworkPath(int transport) {
            this.transport = transport;
            if (transport == NetworkCapabilities.TRANSPORT_WIFI) {
                connectionType = ConnectionType.WIFI;
            } else if (transport == NetworkCapabilities.TRANSPORT_CELLULAR) {
                connectionType = ConnectionType.CELLULAR;
            } else {
                throw new IllegalStateException("Unsupported connection type: " + transport);
            }
            if (!isLollipopMr1OrLater()) {
                log.error("Not supported, need version {}, have version {}", Build.VERSION_CODES.LOLLIPOP_MR1, Build.VERSION.SDK_INT);
                return;
            }

            callback = new ConnectivityManager.NetworkCallback() {
                // Refreshes networkInfo from the ConnectivityManager. A null network leaves the
                // previous value in place.
                private void updateNetworkInfo(Network net) {
                    if (net == null) {
                        return;
                    }
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        networkInfo = cm.getNetworkInfo(net);
                    }
                }

                @Override
                public void onLost(Network network) {
                    // Platform loss events are dropped while the device still reports a connection
                    // of this type. This keeps a stale callback from clearing a live path.
                    if (NetworkUtils.isConnectedToType(context, connectionType)) {
                        log.warn("Ignoring onLost for connected {}", connectionType);
                        return;
                    }
                    // Clears the path under its own monitor before taking primaryLock. The
                    // primary-type decision below therefore already sees this path as not ready.
                    synchronized (NetworkPath.this) {
                        NetworkPath.this.network = null;
                        release = RequestState.INACTIVE;
                        requestStartTime = 0L;
                        requestPending = false;
                    }
                    log.warn("Lost {} network", connectionType);
                    synchronized (primaryLock) {
                        // When wifi is lost, primary falls back to cellular if the cellular path
                        // is ready, and otherwise to none. When cellular is lost, primary is
                        // cleared only if cellular was primary, so a wifi primary survives.
                        if (connectionType == ConnectionType.WIFI) {
                            if (isCellularConnected()) {
                                setPrimaryConnectionType(ConnectionType.CELLULAR);
                            } else {
                                setPrimaryConnectionType(null);
                            }
                            wifiDns.clear();
                        } else {
                            Diagnostics.assertTrue(connectionType == ConnectionType.CELLULAR);
                            if (primaryConnectionType == ConnectionType.CELLULAR) {
                                setPrimaryConnectionType(null);
                            }
                            cellDns.clear();
                        }
                    }
                    // Only a wifi loss resets the inherited manager state. The disconnect is then
                    // reported through the outer override, which checks connectivity again.
                    if (connectionType == ConnectionType.WIFI) {
                        reset();
                    }
                    PathManager.this.notifyDisconnected(connectionType);
                    if (log.isDebugEnabled()) {
                        notifier.showToast("Network lost: " + connectionType, Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onAvailable(Network net) {
                    // cell can be reported available while not connected as long as wifi is;
                    // toggle wifi at most once every 5 seconds in that state
                    if (connectionType == ConnectionType.CELLULAR && !NetworkUtils.isNetworkConnected(context, net)
                            && NetworkUtils.isConnectedToType(context, ConnectionType.WIFI)) {
                        if (System.currentTimeMillis() - lastToggleTime > 5_000) {
                            lastToggleTime = System.currentTimeMillis();
                            log.error("Cell not really available, bad state, toggling wifi");
                            onLost(net);
                            try {
                                NetworkUtils.enableWifi(context, true);
                            } catch (SecurityException e) {
                                log.error("Unable to toggle wifi");
                            }
                            return;
                        }
                    }
                    // If the link properties cannot be read, the address list stays empty and both
                    // IP flags end up false.
                    List<InetAddress> addrs = new ArrayList<>();
                    try {
                        NetworkUtils.initConnectivityManager(context);
                        LinkProperties linkProperties = NetworkUtils.connectivityManager.getLinkProperties(net);
                        if (linkProperties != null) {
                            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                                addrs.add(linkAddress.getAddress());
                            }
                        }
                    } catch (WrappedException e) {
                        NetworkUtils.LOG.warn("Error getting conn mgr: " + e.getMessage());
                    }
                    boolean hasIpv4 = false, hasIpv6 = false;
                    for (InetAddress addr : addrs) {
                        if (addr instanceof Inet6Address) {
                            hasIpv6 = true;
                        } else if (addr instanceof Inet4Address) {
                            hasIpv4 = true;
                        }
                    }
                    boolean requested;
                    // requestPending is read before it is cleared, so whether this arrival came
                    // from an override request is not lost. Entering AVAILABLE also zeroes
                    // requestStartTime.
                    synchronized (NetworkPath.this) {
                        network = net;
                        updateNetworkInfo(net);
                        requested = requestPending;
                        release = RequestState.AVAILABLE;
                        requestStartTime = 0L;
                        requestPending = false;
                        NetworkPath.this.hasIpv4 = hasIpv4;
                        NetworkPath.this.hasIpv6 = hasIpv6;
                    }
                    if (isLollipopMr1OrLater()) {
                        boolean connected = NetworkUtils.isNetworkConnected(context, net);
                        log.warn("Received {} network: isConnected={}", connectionType, connected);
                        if (log.isDebugEnabled()) {
                            notifier.showToast("Network available: " + connectionType, Toast.LENGTH_SHORT);
                        }
                        // Only cellular arrivals push connection details into proxyState here.
                        if (connectionType == ConnectionType.CELLULAR) {
                            proxyState.updateConnectionTypeInfo(false, connectionType,
                                    NetworkUtils.getConnectionDetail(context, connectionType),
                                    WifiSecurityType.NOT_APPLICABLE, settings, networkPolicy);
                        }
                        // The network becomes primary here only if an override request asked for
                        // it and the platform says it is connected. Otherwise
                        // handleNetworkAvailable decides, and for cellular it only does so when
                        // wasRequested is true.
                        if (requested && connected) {
                            setPrimaryConnectionType(connectionType);
                        }
                        handleNetworkAvailable(connectionType, net, requested);
                    }
                }

                @Override
                public void onCapabilitiesChanged(Network net, NetworkCapabilities capabilities) {
                    // Only networkInfo is refreshed here. Capability details are logged in
                    // developer mode but not stored.
                    super.onCapabilitiesChanged(net, capabilities);
                    synchronized (NetworkPath.this) {
                        updateNetworkInfo(net);
                    }
                    if (settings.isDeveloperMode()) {
                        NetworkInfo ni = networkInfo;
                        log.warn("{} capabilities changed: active={}/{} capabilities={} connected={}",
                                ni == null ? "NONE" : ni.getTypeName(),
                                connectionType,
                                NetworkUtils.getActiveConnectionType(context),
                                capabilities,
                                NetworkUtils.isNetworkConnected(context, net));
                    }
                }

                @Override
                public void onLinkPropertiesChanged(Network net, LinkProperties linkProperties) {
                    // As with capability changes, this only refreshes networkInfo and logs the new
                    // link properties in developer mode.
                    super.onLinkPropertiesChanged(net, linkProperties);
                    synchronized (NetworkPath.this) {
                        updateNetworkInfo(net);
                    }
                    if (settings.isDeveloperMode()) {
                        NetworkInfo ni = networkInfo;
                        log.warn("{} properties changed: active={}/{} properties={} connected={}",
                                ni == null ? "NONE" : ni.getTypeName(),
                                connectionType,
                                NetworkUtils.getActiveConnectionType(context),
                                linkProperties,
                                NetworkUtils.isNetworkConnected(context, net));
                    }
                }
            };
        }

        /**
         * Reads network without taking the monitor. Callers such as getNetwork and the bind
         * methods turn the exception into null or false.
         */
        public Network getNetworkOrThrow() throws WrappedException {
            if (network == null) {
                throw new WrappedException(connectionType + " not available");
            }
            return network;
        }

        /**
         * RELEASING still counts as ready, because the Network stays assigned until onLost clears
         * it. Sockets can therefore still bind during a release.
         */
        public boolean isNetworkReady() {
            if (release == RequestState.AVAILABLE || release == RequestState.RELEASING) {
                Diagnostics.assertTrue(network != null);
                return true;
            } else {
                // Here the state is INACTIVE or REQUESTING. The warning fires only for INACTIVE
                // with a non-null network, which onLost and the state rules should prevent.
                if (!(network == null || release != RequestState.INACTIVE)) {
                    log.warn("Network state inconsistent: network={}/{} state={}", network, networkInfo, release);
                }
                return false;
            }
        }

        /**
         * Reconciles this path with a connection type change reported outside the callback. If
         * this path's type became active but the path is not ready, it looks the network up and
         * feeds it to onAvailable itself. Only the wifi path is marked lost when another type
         * becomes active; the cellular path is left alone.
         */
        public void onConnectionChange(ConnectionType newConnectionType) {
            if (connectionType == newConnectionType) {
                if (!isNetworkReady()) {
                    log.warn("onConnectionChange: " + newConnectionType + " now available");
                    if (callback != null) {
                        try {
                            Network network = NetworkUtils.findNetwork(context, connectionType, true);
                            callback.onAvailable(network);
                        } catch (WrappedException e) {
                            log.warn("Unable to get " + connectionType + " network");
                        }
                    }
                }
            } else if (connectionType == ConnectionType.WIFI && isNetworkReady()) {
                log.warn("onConnectionChange: WIFI was lost");
                callback.onLost(network);
            }
        }

        /**
         * Release this network
         *
         * @return the state after the release attempt
         */
        public RequestState releaseNetwork() {
            // Below Lollipop MR1, or when the transport type is not available on the device, this
            // returns the current state without changing anything.
            if (!isLollipopMr1OrLater()) {
                return release;
            }
            if (!NetworkUtils.isTypeAvailable(context, connectionType)) {
                return release;
            }
            // checkState runs first, so a path that is actually connected or actually gone is
            // corrected before the switch reads its state.
            checkState();
            synchronized (this) {
                // An operation less than 10 seconds old wins, and the racing release is dropped.
                // For example, a request begun at t=0 blocks a release at t=4000, but a release at
                // t=12000 goes ahead. INACTIVE needs nothing, and an AVAILABLE wifi path is never
                // released.
                switch (release) {
                    case REQUESTING:
                        Diagnostics.assertTrue(requestStartTime > 0);
                        if (System.currentTimeMillis() - requestStartTime < 10_000) {
                            log.warn("Request in progress, dropping racing release: " + connectionType.name());
                            return release;
                        } else {
                            // request is stalled
                            log.warn("{} was {} but never completed, releasing again", connectionType, release);
                        }
                        break;
                    case RELEASING:
                        Diagnostics.assertTrue(network != null && requestStartTime > 0L);
                        if (System.currentTimeMillis() - requestStartTime < 10_000) {
                            log.warn("Release in progress, dropping racing release: " + connectionType.name());
                            return release;
                        } else {
                            // release is stalled
                            log.warn("{} was {} but never completed, releasing again", connectionType, release);
                        }
                        break;
                    case INACTIVE:
                        return release;
                    case AVAILABLE:
                        if (connectionType == ConnectionType.WIFI) {
                            log.warn("Wifi cannot be released on Android, dropping release: " + connectionType.name());
                            return release;
                        }
                        break;
                }
                log.warn("Releasing {}", connectionType);
                Diagnostics.assertTrue(network != null || release == RequestState.REQUESTING);
                // The path stays RELEASING after the callback is unregistered, and isNetworkReady
                // still reports it as ready. onLost, for example one issued by checkState once the
                // network is no longer connected and 10 seconds have passed, returns it to
                // INACTIVE.
                requestStartTime = System.currentTimeMillis();
                release = RequestState.RELEASING;
                requestPending = false;
                if (log.isDebugEnabled()) {
                    notifier.showToast("Network releasing: " + (transport == NetworkCapabilities.TRANSPORT_WIFI ? "WIFI" : (transport == NetworkCapabilities.TRANSPORT_CELLULAR ? "CELL" : "OTHER")), Toast.LENGTH_SHORT);
                }
                NetworkUtils.unregisterCallback(context, callback);
                return release;
            }
        }

        @SuppressLint("NewApi")
        public RequestState requestNetwork(boolean isOverride) {
            // Requests are also skipped when canManageNetworks is false, which releaseNetwork does
            // not check.
            boolean canUseConnection = canManageNetworks();
            log.debug("request {}, canManageNetworks {}", connectionType, canUseConnection);
            if (!isLollipopMr1OrLater() || !canUseConnection) {
                return release;
            }
            if (!NetworkUtils.isTypeAvailable(context, connectionType)) {
                return release;
            }
            checkState();
            synchronized (this) {
                boolean isRetry = false;
                switch (release) {
                    case REQUESTING:
                        Diagnostics.assertTrue(requestStartTime > 0);
                        // The override flag is kept even when this racing request is dropped. The
                        // request already in flight will then make the network primary when it
                        // arrives.
                        requestPending |= isOverride;
                        if (System.currentTimeMillis() - requestStartTime < 10_000) {
                            log.warn("Request in progress, dropping racing request: " + connectionType.name());
                            return release;
                        } else {
                            // request is stalled
                            log.warn("{} was {} but never completed, requesting again", connectionType, release);
                            // Only a stalled request is marked as a retry for
                            // NetworkUtils.requestNetwork. Requesting again after a stalled
                            // release is passed as a fresh request.
                            isRetry = true;
                        }
                        break;
                    case RELEASING:
                        Diagnostics.assertTrue(network != null && requestStartTime > 0L);
                        if (System.currentTimeMillis() - requestStartTime < 10_000) {
                            log.warn("Release in progress, dropping racing request: " + connectionType.name());
                            return release;
                        } else {
                            // release is stalled
                            log.warn("{} was {} but never completed, requesting again", connectionType, release);
                        }
                        break;
                    case INACTIVE:
                        break;
                    case AVAILABLE:
                        return release;
                }
                log.warn("Requesting {}", connectionType);
                Diagnostics.assertTrue(!(network != null && release == RequestState.INACTIVE));
                requestStartTime = System.currentTimeMillis();
                release = RequestState.REQUESTING;
                requestPending |= isOverride;
                // A runtime failure is logged and leaves the state REQUESTING. The next call after
                // 10 seconds then treats the request as stalled and tries again.
                try {
                    boolean success = NetworkUtils.requestNetwork(context, transport, callback, isRetry);
                    if (success && log.isDebugEnabled()) {
                        notifier.showToast("Network requested: " + connectionType, Toast.LENGTH_SHORT);
                    }
                } catch (RuntimeException e) {
                    log.error("Unexpected error requesting " + connectionType, e);
                }
                return release;
            }
        }

        /**
         * Corrects the recorded state against live connectivity by calling the callback's own
         * handlers. A REQUESTING path that is connected after 10 seconds is marked available, and
         * an AVAILABLE or RELEASING path that is not connected after 10 seconds is marked lost.
         */
        private void checkState() {
            if (!isLollipopMr1OrLater()) {
                return;
            }
            switch (release) {
                case REQUESTING:
                    Diagnostics.assertTrue(requestStartTime > 0);
                    if (System.currentTimeMillis() - requestStartTime < 10_000
                            || !NetworkUtils.isNetworkConnected(context, network)) {
                        return;
                    }
                    log.warn("{} was {} but actually connected, set to available", connectionType, release);
                    callback.onAvailable(network);
                    break;
                // After logging, RELEASING deliberately falls through and shares the AVAILABLE
                // check.
                case RELEASING:
                    if (network == null || requestStartTime <= 0) {
                        log.error("Unexpected state: network={} startTime={}", network, requestStartTime);
                    }
                case AVAILABLE:
                    // In AVAILABLE, requestStartTime is 0, so the time check passes at once and
                    // only connectivity decides. In RELEASING, for example with a release started
                    // at t=0, a check at t=12000 calls onLost unless the network is still
                    // connected.
                    if (System.currentTimeMillis() - requestStartTime < 10_000
                            || NetworkUtils.isNetworkConnected(context, network)) {
                        return;
                    }
                    log.warn("{} was {} but not connected, set to lost", connectionType, release);
                    callback.onLost(network);
                    break;
                default:
                    Diagnostics.assertTrue(release == RequestState.INACTIVE);
                    return;
            }
        }

        @Override
        public String toString() {
            return "PathManNetwork{" +
                    "transport=" + transport +
                    ", type=" + connectionType +
                    ", callback=" + callback +
                    ", state=" + release +
                    ", network=" + network +
                    ", startTime=" + requestStartTime +
                    '}';
        }
    }

    /**
     * This receiver is created and registered by the injected constructor, using the receiver's
     * own intent filter.
     */
    public CacheStateReceiver cacheStateReceiver;
    public ProxyStateListener proxyStateListener;
    /**
     * Looked up reflectively from TrafficStats in the constructor. It stays null when the method
     * does not exist.
     */
    public Method setThreadStatsUidMethod;

    public ClientInfo clientInfo;
    public AgentSettingsStore agentSettings;
    public ResponseHandler responseHandler;
    public NetworkRedirectListener redirectListener;

    public boolean isLollipopMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @SuppressLint("protectedApi")
    @Inject
    public PathManager(Context context, PreferencesApi settings, ProxyControlBase notifier,
                       ResponseHandler responseHandler, ConnectionDetailsManager detailsManager,
                       CompressionProxyState proxyState, NetworkPolicy networkPolicy,
                       ClientInfo clientInfo, AgentSettingsStore agentSettings,
                       ProxyStateListener proxyStateListener, StatusReporter requestTracker,
                       DnsStatsTracker dnsStatsTracker, ProxyController wifiFeatureController
    ) {
        this.context = context;
        this.settings = settings;
        this.notifier = notifier;
        this.requestTracker = requestTracker;
        this.responseHandler = responseHandler;
        this.proxyState = proxyState;
        this.networkPolicy = networkPolicy;
        this.cellularStatus = detailsManager;
        this.latencyMonitor = dnsStatsTracker;
        // The redirect listener is stored and also registered with responseHandler.
        this.responseHandler.onSuccess(redirectListener = new NetworkRedirectListener(this));
        loadBalancer = new CacheStatus();
        wifiBondingSupported = isLollipopMr1OrLater();
        wifiPath = new NetworkPath(NetworkCapabilities.TRANSPORT_WIFI);
        cellPath = new NetworkPath(NetworkCapabilities.TRANSPORT_CELLULAR);
        setLoadBalancingEnabled(JsonUtils.isLoadBalancingEnabled(settings), false);
        setStatus(settings.getString(PrefKey.WIFI_LOADBAL_PERCENT));
        int wifiThreshold = settings.getInt(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD);
        // The wifi threshold preference is stored as the load balancer's pending value. A
        // threshold of 0 also empties its handles.
        loadBalancer.pending = wifiThreshold;
        if (wifiThreshold == 0) {
            loadBalancer.handles.clear();
        }
        // The cellular-only agent list comes from the global wifi bonding configuration.
        setHosts(MoboConfigInstance.get().getGlobal().getWifiBonding().getCellularOnlyAgents());
        setDoubleTapEnabled(JsonUtils.isWifiBondingEnabled(settings), false);
        // The preference is kept as a string and parsed here. A non-numeric value makes
        // Integer.parseInt throw, which aborts construction. The parsed value is the RSSI
        // threshold used by onWifiGood and switchPrimary.
        requestCount = Integer.parseInt(settings.getString(PrefKey.DOUBLE_TAP_MINRSSI));
        // This flag gates the RSSI-based autoswitch in onRssiChanged.
        connectivityAllowed = settings.getBoolean(PrefKey.WIFI_RSSI_AUTOSWITCH);
        this.proxyStateListener = proxyStateListener;

        refreshConnections();

        // a single wifi listener is shared by all instances
        synchronized (this) {
            if (wifiBondingSupported && wifiReceiver == null) {
                wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Called with null so that RSSI is primed from wifiManager's current connection
                // info before any broadcast arrives. This is why wifiManager is assigned first.
                onWifiNetworkInfoChanged(null);
                IntentFilter filter = new IntentFilter("android.net.wifi.RSSI_CHANGED");
                filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
                filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
                wifiReceiver = new WifiStateReceiver(this);
                this.context.registerReceiver(wifiReceiver, filter);
                log.debug("wifi listener started");
            }
        }
        try {
            (setThreadStatsUidMethod = TrafficStats.class.getDeclaredMethod("setThreadStatsUid", int.class)).setAccessible(true);
        } catch (NoSuchMethodException e) {
            log.warn("No traffic stats method");
        }

        this.clientInfo = clientInfo;
        this.agentSettings = agentSettings;

        cellularStatus.addConnectionListener(new ConnectivityListener(this));

        cacheStateReceiver = new CacheStateReceiver(this);
        context.registerReceiver(cacheStateReceiver, cacheStateReceiver.intentFilter);

        // connectionType is still null at this point, so any non-null current type counts as a
        // change and runs onConnectionChange on both paths.
        setConnectionType(cellularStatus.connectionType);
        f.e.a.d.d.o.r.b.v0(this.context, ConnectivityPoller.createIntent(this.context, ConnectivityPoller.PATHMGR_ACTION, "PathManager init"));
    }

    @Override
    public void refreshConnections() {
        boolean canUseConnection = canManageNetworks();
        log.warn("manageNetworks: canManageNetworks={}", canUseConnection);
        if (canUseConnection) {
            log.warn("Requesting both networks");
            cellPath.requestNetwork(false);
            wifiPath.requestNetwork(true);
        } else {
            ConnectionType activeType = NetworkUtils.getActiveConnectionType(context);
            if (activeType == ConnectionType.WIFI) {
                wifiPath.requestNetwork(true);
            } else if (activeType == ConnectionType.CELLULAR || activeType == ConnectionType.ROAMING) {
                cellPath.requestNetwork(true);
            }
        }
    }

    /**
     * Returns null for a null type, for any type other than wifi or cellular, and for a path whose
     * network is not currently set.
     */
    public Network getNetwork(ConnectionType type) {
        if (type != null) {
            try {
                switch (type) {
                    case WIFI:
                        return wifiPath.getNetworkOrThrow();
                    case CELLULAR:
                        return cellPath.getNetworkOrThrow();
                }
            } catch (WrappedException e) {
                // ignore
            }
        }
        return null;
    }

    @TargetApi(21)
    public final void handleNetworkAvailable(ConnectionType connType, Network network, boolean wasRequested) {
        Diagnostics.assertTrue(isLollipopMr1OrLater());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            LinkProperties props = cm.getLinkProperties(network);
            if (props != null) {
                log.warn("{} network: name={} addrs={}", connType, props.getInterfaceName(), props.getLinkAddresses());
                onConnected(connType, props.getDnsServers());
            } else {
                log.warn("Unable to get DNS servers for {}/{}, retry request", connType, network);
                try {
                    List<InetAddress> dnsIps = NetworkUtils.getLinkDnsServers(context, connType);
                    log.warn("{} network: got addrs from link props {}", connType, dnsIps);
                    onConnected(connType, dnsIps);
                } catch (WrappedException wrappedException) {
                    log.error("Unable to get DNS servers for {}, retry request", connType);
                    notifyDisconnected(connType);
                    NetworkPath network2 = (connType == ConnectionType.CELLULAR) ? cellPath : wifiPath;
                    network2.releaseNetwork();
                    network2.requestNetwork(wasRequested);
                }
            }
        }

        // A cellular arrival becomes primary here only when it was requested with override.
        // Waiting handlers are then checked either way.
        if (isConnected() && connType == ConnectionType.CELLULAR) {
            if (wasRequested) {
                setPrimaryConnectionType(ConnectionType.CELLULAR);
            }
            checkWaitingHandlers(true);
        }
    }

    @Override
    public void onCommand(Context context, int command, int arg, String extra) {
        // The command the code logs as STOP clears both manager flags and attempts to release both
        // paths. The START command restores the flags from settings but requests nothing itself.
        if (command == 518) {
            log.warn("Received STOP_PATHMANAGER");
            setProtected(false);
            setAllowed(false);
            wifiPath.releaseNetwork();
            cellPath.releaseNetwork();
        } else if (command == 517) {
            log.warn("Received START_PATHMANAGER");
            setProtected(JsonUtils.isLoadBalancingEnabled(settings));
            setAllowed(JsonUtils.isWifiBondingEnabled(settings));
        }
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(ServiceState2 state) {
        log.warn("onNetworkTrafficRedirectingStateChange: state={}", state);
        // Networks are released only when redirecting has stopped and management is no longer
        // allowed. Every other state refreshes the network requests.
        if (state == ServiceState2.STOPPED && !canManageNetworks()) {
            log.warn("User disallowed managing networks, releasing");
            wifiPath.releaseNetwork();
            cellPath.releaseNetwork();
        } else {
            refreshConnections();
        }
        // Stored after the refresh, so setEnabled reads the new state the next time it runs.
        platformInfo = state;
    }

    /**
     * Shows the captive portal notification while wifi is connected and traffic redirecting is started,
     * otherwise clears it
     */
    @Override
    public boolean setEnabled(boolean forceClearNotification) {
        // wifiOverCaptive acts as a one-shot latch. The first true call sets it to TRUE and goes
        // on, later true calls return right after the superclass call, and false calls always
        // continue and end up clearing the notification. Nothing happens beyond the superclass
        // call unless isConnected is true.
        boolean ret = super.setEnabled(forceClearNotification);
        log.info("CP: already set useCaptiveWifi={}", wifiOverCaptive);
        if(forceClearNotification){
            if(wifiOverCaptive == null){
                wifiOverCaptive = Boolean.TRUE;
            } else{
                // we do not need to perform any further actions
                return ret;
            }
        }
        if (isConnected()) {
            Marker captivePortalNotifier = clientInfo.getStore();
            ServiceState2 currentState = platformInfo;
            AgentSettingsStore agentSettings = this.agentSettings;
            // The object returned by getStore is cast directly to CaptivePortalNotifier.
            CaptivePortalNotifier portalNotifier = (CaptivePortalNotifier) captivePortalNotifier;
            boolean show;
            try {
                if (forceClearNotification) {
                    WifiManager wifiManager = (WifiManager) portalNotifier.context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
                    CaptivePortalNotifier.log.warn("CP: networkInfo: {} wifiInfo: {}",
                            NetworkUtils.getNetworkInfo(portalNotifier.context, 1, true), wifiInfo);
                }
                // A notification is shown only on the single true call that passes the latch,
                // while the device reports that connection type as connected and redirecting is
                // STARTED. A WrappedException from the connectivity check counts as not showing.
                show = forceClearNotification && NetworkUtils.isTypeConnected(portalNotifier.context, 1)
                        && currentState == ServiceState2.STARTED;
            } catch (WrappedException e) {
                show = false;
            }
            if (show) {
                // The notifier's notified flag and the check for an active notification with the
                // same id each stop a duplicate notification. A null SSID token skips showing
                // entirely.
                if (!portalNotifier.notified) {
                    String ssid = agentSettings.getToken();
                    if (ssid == null) {
                        CaptivePortalNotifier.log.warn("CP: SSID not set? Skipping");
                    } else if (!AlertManager.isNotificationActive(portalNotifier.context, 1989)) {
                        CaptivePortalNotifier.log.warn("CP: showing notification");
                        // The localized title template receives the SSID, with the localized
                        // singular wifi word appended when UIHelper says the SSID needs it.
                        String title = String.format(
                                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCaptiveportalTitle.name()),
                                ssid + (UIHelper.needsWifiSuffix(ssid)
                                        ? " " + LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiSingular.name())
                                        : ""));
                        NotificationManager notificationManager =
                                (NotificationManager) portalNotifier.context.getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder builder = AlertManager.getDefaultNotificationBuilder(portalNotifier.context);
                        builder.setContentTitle(title);
                        builder.setContentText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCaptiveportalBody.name()));
                        Intent intent = new Intent(portalNotifier.context, CaptivePortalHandlerActivity.class);
                        intent.addFlags(335577088);
                        intent.setPackage(portalNotifier.context.getPackageName());
                        builder.setContentIntent(f.e.a.d.d.o.r.b.g0(portalNotifier.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                        builder.setSmallIcon(DrawableIds.dbltap);
                        builder.setAutoCancel(true);
                        builder.setPriority(2);
                        // An empty vibration pattern is set explicitly.
                        builder.setVibrate(new long[0]);
                        // The accept and cancel actions each carry a command intent built by the
                        // notifier with its own command and request code.
                        builder.addAction(DrawableIds.ic_action_accept,
                                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCaptiveportalPositiveAction.name()),
                                portalNotifier.buildCommandIntent(512, 1));
                        builder.addAction(DrawableIds.ic_action_cancel,
                                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCaptiveportalNegativeAction.name()),
                                portalNotifier.buildCommandIntent(513, 2));
                        notificationManager.notify(1989, builder.build());
                        portalNotifier.notified = true;
                    }
                }
            } else {
                portalNotifier.clearNotification();
            }
        }
        return ret;
    }

    @Override
    public void notifyDisconnected(ConnectionType type) {
        if (NetworkUtils.isConnectedToType(context, type)) {
            log.warn("Ignoring onDisconnected for connected {}", type);
            return;
        }
        super.notifyDisconnected(type);
    }

    /**
     * Requests cellular while the wifi signal is below the threshold and releases it
     * once the signal has been good for 10 seconds
     */
    @Override
    public void onWifiGood() {
        // An RSSI below requestCount requests cellular as a secondary network, without override,
        // and restarts the good-signal timer. For example, with requestCount -70, a reading of -75
        // requests cellular. A reading of -60 starts the timer, and a later reading more than 10
        // seconds on releases cellular if wifi is primary and the load balancer is not full.
        if (doubleTapEnabled) {
            if (wifiRssi < requestCount) {
                // connection is poor
                if (!cellPath.isNetworkReady()) {
                    lastTimestamp = 0L; // reset timer
                    log.warn("WiFi signal questionable, request cell: rssi={}", wifiRssi);
                    cellPath.requestNetwork(false);
                }
            } else {
                // The timer only moves forward when RSSI events arrive, so the release happens on
                // the first reading after 10 seconds of good signal, not exactly at 10 seconds.
                if (lastTimestamp == 0L) {
                    // start the timer
                    lastTimestamp = System.currentTimeMillis();
                } else if (!loadBalancer.full && System.currentTimeMillis() - lastTimestamp > 10_000L) {
                    if (primaryConnectionType == ConnectionType.WIFI && cellPath.isNetworkReady()) {
                        // connection is acceptable, release
                        log.warn("WiFi signal good enough to release cell: rssi={}", wifiRssi);
                        cellPath.releaseNetwork();
                    }
                }
            }
        }
    }

    public void logStatus() {
        if (!doubleTapEnabled || !notifier.isStatusOverlayEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example output: with wifi primary, recentConnectionTypes of length 5 containing 3 wifi
        // entries, RSSI -65, both paths ready and dnsHeartbeat 17, the text is "W | W3 | C2 | -65
        // | WC | HB7".
        if (now > lastStatusTime + 1_000L) {
            String c = primaryConnectionType == ConnectionType.WIFI ? "W" : (primaryConnectionType == ConnectionType.CELLULAR ? "C" : "?");
            String statusText = c +
                    " | W" + recentWifiCount + " | C" + (recentConnectionTypes.length - recentWifiCount)
                    + " | " + wifiRssi + " | " + (!wifiPath.isNetworkReady() ? "-" : "W") + (!cellPath.isNetworkReady() ? "-" : "C")
                    + " | HB" + (dnsHeartbeat % 10L);
            notifier.showStatus(0, statusText);
            lastStatusTime = now;
        }
    }

    @Override
    @TargetApi(21)
    public boolean bindToCellular(ConnectionListener tempListener) {
        // A TCP socket is bound when there is one, otherwise the UDP socket. A missing network, or
        // a null UDP socket reaching bindSocket, is caught and returns false.
        boolean result = false;
        try {
            if (((SocketHandle) tempListener).tcpSocket != null) {
                cellPath.getNetworkOrThrow().bindSocket(((SocketHandle) tempListener).tcpSocket);
                result = true;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return false;
                }
                // UDP
                cellPath.getNetworkOrThrow().bindSocket(((SocketHandle) tempListener).udpSocket);
                result = true;
            }
        } catch (IOException e) {
            log.error("Unable to bind socket", e);
        } catch (WrappedException | NullPointerException e) {
            log.warn("Cellular is not connected: {}", cellPath);
        }
        return result;
    }

    @Override
    @TargetApi(21)
    public boolean bindToWifi(ConnectionListener tempListener, int id) {
        // Binding to wifi while cellular is primary is only logged. The socket is still bound.
        if (primaryConnectionType == ConnectionType.CELLULAR) {
            log.error("PathManager: id={} {} binding to WIFI while primary CELL", id,
                    ((SocketHandle) tempListener).tcpSocket == null ? ((SocketHandle) tempListener).udpSocket : ((SocketHandle) tempListener).tcpSocket);
        }
        boolean result = false;

        try {
            if (((SocketHandle) tempListener).tcpSocket != null) {
                wifiPath.getNetworkOrThrow().bindSocket(((SocketHandle) tempListener).tcpSocket);
                result = true;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return false;
                }
                // UDP
                wifiPath.getNetworkOrThrow().bindSocket(((SocketHandle) tempListener).udpSocket);
                result = true;
            }
        } catch (IOException e) {
            log.error("Unable to bind socket", e);
        } catch (WrappedException | NullPointerException e) {
            log.warn("Wifi is not connected: {}", wifiPath);
        }
        return result;
    }

    public boolean canManageNetworks() {
        // Both the ENABLED preference and the inherited isConnected must be true. The value logged
        // as isWifiBondingEnabled is isConnected.
        boolean enabled = settings.getBoolean(PrefKey.ENABLED);
        boolean wifiBonding = isConnected();
        log.debug("canManageNetworks: enabled={} isWifiBondingEnabled={}", enabled, wifiBonding);
        return enabled && isConnected();
    }

    @Override
    public List<InetAddress> resolveAddresses(ConnectionType connectionType) {
        return NetworkUtils.getDnsAddresses(context, connectionType);
    }

    @Override
    public List<InetAddress> getAddresses() {
        // Uses the DNS addresses of whichever type the platform currently reports as active, not
        // this manager's primary type.
        return NetworkUtils.getDnsAddresses(context, NetworkUtils.getActiveConnectionType(context));
    }

    @Override
    public void setConnectionType(ConnectionType newConnectionType) {
        boolean connTypeChanged;
        // Only the compare-and-set happens under the lock. The paths are notified outside it, and
        // only when the value changed on Lollipop MR1 or later.
        synchronized (lock) {
            connTypeChanged = newConnectionType != connectionType;
            connectionType = newConnectionType;
        }
        if (connTypeChanged && isLollipopMr1OrLater()) {
            log.warn("onConnectionChange: connection type now " + newConnectionType);
            wifiPath.onConnectionChange(connectionType);
            cellPath.onConnectionChange(connectionType);
        }
    }

    @Override
    public void onStateChanged(Context context, int eventType) {
    }

    public void onWifiNetworkInfoChanged(NetworkInfo networkInfo) {
        // Resetting lastTime to 0 lets the next poor-signal reading in onRssiChanged act
        // immediately, since 0 is always more than 5 seconds in the past.
        lastTime = 0L;
        boolean shouldCalculateRssi = false;
        // RSSI is read when the broadcast shows a connected wifi network, or when wifi is enabled
        // and has connection info. Otherwise the hold on cellular is released, but only when
        // isConnected is false.
        if ((networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                || (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && wifiManager.getConnectionInfo() != null)
        ) {
            shouldCalculateRssi = true;
        }

        if (shouldCalculateRssi) {
            onRssiChanged(wifiManager.getConnectionInfo().getRssi());
        } else {
            if (!isConnected()) {
                log.warn("releasing hold on cellular");
                cellPath.releaseNetwork();
            }
        }
    }

    public void onRssiChanged(int newRssi) {
        // A reading of 0 does not overwrite wifiRssi. It still reaches the threshold checks below
        // as newRssi, where it counts as good signal.
        if (newRssi != 0) {
            wifiRssi = newRssi;
            log.debug("RSSI: {}", wifiRssi);
            if (Diagnostics.debugEnabled) {
                try {
                    log.warn("WIFI rssi changed, now=" + wifiRssi
                            + " readTimes=" + wifiReadTimes
                            + " " + countRecent(wifiReadTimes, 2000L)
                            + "\nconnectTimes=" + wifiConnectTimes
                            + " " + countRecent(wifiConnectTimes, 2000L));
                } catch (ConcurrentModificationException e) {
                    // ignore
                }
            }
        }

        logStatus();

        WifiInfo wifi = wifiManager.getConnectionInfo();
        // Autoswitching runs only when isConnected is true and the cellular path is ready, and
        // only if connectivityAllowed is set.
        if (isConnected() && cellPath.isNetworkReady()) {
            if (connectivityAllowed) {
                // Below -78, cellular is requested with override at most once per 5 seconds and
                // becomes primary at once if it is already available. Example: at -80 with
                // lastTime 0, the request is made and cellularDisabled becomes true. A later
                // reading at -78 or higher clears the flag, but only once 10 seconds have passed
                // since the last change.
                if (newRssi < -78) {
                    // signal is poor
                    if (!cellularDisabled) {
                        if (lastTime < System.currentTimeMillis() - 5_000) {
                            log.warn("disabling wifi: rssi={} wifi={} last changed={}", newRssi, wifi.getSSID(), new Date(lastTime).toString());
                            lastTime = System.currentTimeMillis();
                            RequestState state = cellPath.requestNetwork(true);
                            if (state == RequestState.AVAILABLE) {
                                setPrimaryConnectionType(ConnectionType.CELLULAR);
                            }
                            cellularDisabled = true;
                        }
                    }
                } else if (cellularDisabled) {
                    if (lastTime < System.currentTimeMillis() - 10_000) {
                        log.warn("enabling wifi: rssi={} wifi={} last changed={}", newRssi, wifi.getSSID(), new Date(lastTime).toString());
                        cellularDisabled = false;
                        lastTime = System.currentTimeMillis();
                    }
                }
            }
        } else {
            log.info("Skip autoswitch: LBenabled={} cell={} captive={}", isConnected(), cellPath.isNetworkReady(), captivePortal);
        }

        // The double-tap logic in onWifiGood runs after every RSSI reading, whatever the
        // autoswitch branch did.
        onWifiGood();
    }

    public boolean shouldSwitchToCellular() {
        // True when cellular is primary and wifi is good again, or when wifi is primary and RSSI
        // is below -61. For example, -65 with wifi primary returns true.
        return (primaryConnectionType == ConnectionType.CELLULAR && isWifiSignalGood()) ||
                (primaryConnectionType == ConnectionType.WIFI && wifiRssi < -61);
    }

    /**
     * Gets the wifi signal level
     *
     * @return an integer value from 0-4 indicating the signal level
     */
    @Override
    public int getRetryCount() {
        // Android's calculateSignalLevel with 5 levels maps the RSSI to 0 through 4. 0 is also
        // returned when bonding is off, signal tracking is disabled or wifi is not ready, so 0
        // does not always mean weak signal.
        if (isConnected()
                && MoboConfigInstance.get().getGlobal().getWifiBonding().isTrackSignalLevel()
                && wifiPath.isNetworkReady()) {
            return WifiManager.calculateSignalLevel(wifiRssi, 5);
        } else {
            return 0;
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports only whether the platform version supports bonding. This was fixed when the
        // object was constructed.
        return wifiBondingSupported;
    }

    public void logUnsupportedVersion() {
        log.warn("Wi-fi bonding requires Android L or later, Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
        if (settings.isDeveloperMode()) {
            notifier.showToast("WiFi bonding requires L(" + Build.VERSION_CODES.LOLLIPOP_MR1 + ") or later"
                    + ", but our device is " + Build.VERSION.SDK + "(" + Build.VERSION.SDK_INT + ")", Toast.LENGTH_LONG);
        }
    }

    @Override
    public void setPaused(boolean paused) {
        // After the superclass pause, the captive portal notification is cleared, using the same
        // cast of getStore used in setEnabled.
        super.setPaused(paused);
        ((CaptivePortalNotifier)clientInfo.getStore()).clearNotification();
    }

    @Override
    public boolean isCellularConnected() {
        return cellPath.isNetworkReady();
    }

    @Override
    public boolean isCellularRoaming() {
        // Locks the cellular path, the same monitor its callback holds while writing networkInfo.
        // No network info counts as not roaming.
        synchronized (this.cellPath) {
            // delegate this request to cellular path object
            if (this.cellPath.networkInfo != null) {
                return this.cellPath.networkInfo.isRoaming();
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean isWifiConnected() {
        return wifiPath.isNetworkReady();
    }

    @Override
    public void switchPrimary(ConnectionType newPrimaryType) {
        // Switching to the current primary is a no-op. Otherwise the target path is requested with
        // override. If it is not available yet, the pending flag makes it primary when onAvailable
        // runs, so the change here applies only when the path is already available.
        ConnectionType current = primaryConnectionType;
        if (newPrimaryType == current) {
            log.debug("Request primaryConnectionType to {}: current={}", newPrimaryType, current);
            return;
        }
        log.warn("Request primaryConnectionType to {}: current={}", newPrimaryType, current);
        if (newPrimaryType == ConnectionType.CELLULAR) {
            if (cellPath.requestNetwork(true) == RequestState.AVAILABLE) {
                setPrimaryConnectionType(ConnectionType.CELLULAR);
                checkWaitingHandlers(true);
            }
        } else if (newPrimaryType == ConnectionType.WIFI && wifiPath.requestNetwork(true) == RequestState.AVAILABLE) {
            setPrimaryConnectionType(ConnectionType.WIFI);
            // After switching to wifi, cellular is also reported disconnected and released, but
            // only while isConnected is false and the wifi RSSI is at least requestCount.
            if (!isConnected() && wifiRssi >= requestCount) {
                // wifi is good enough, cellular is no longer needed
                notifyDisconnected(ConnectionType.CELLULAR);
                cellPath.releaseNetwork();
            }
        }
    }

    public interface Listener {

    }

}
