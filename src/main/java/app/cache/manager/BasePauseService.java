/*
 * Decides, on each network, power, preference or UI event, whether the proxy service should run or
 * pause, and keeps per-connection state in preferences. Most setters and callbacks end in
 * updatePausingState, which takes a network snapshot from the subclass and tracks type, SSID and
 * BSSID changes. For WiFi it may start a local-services probe, then combines trial, network,
 * manual-mode, SIM and cellular rules into one verdict before checking the enabled pref, pausing
 * app, power-save, doze, captive portal and protection status. Subclasses supply pause, resume,
 * restart and the per-event hooks; trafficState changes only through merge.
 */
package app.cache.manager;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.telephony.TelephonyManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;

import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.DataCompressionListener;
import app.cache.CompressionProxyState;
import app.util.FormatHelper;
import app.cache.ConnectionDetailsManager;
import f.g.k.cacheentry.AbstractCacheListener;
import f.g.k.cacheentry.CacheEntry;
import app.prefs.BroadcastEvent;
import app.prefs.ConnectionTypeInfo;
import app.prefs.Diagnostics;
import app.prefs.FeatureType;
import com.app.prefs.HotspotEvent;
import app.prefs.NetworkPolicy;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PrefSession;
import app.prefs.PreferencesApi;
import app.prefs.ServiceState2;
import app.prefs.ResultCallback;
import app.prefs.TaskScheduler;
import app.prefs.TextUtils2;
import app.prefs.Transform;
import app.prefs.TrialManager;
import app.logging.LoggerProvider;
import app.di.ProxyController;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.report.events.ReportEventListener;
import app.account.match.ProxyService;
import f.g.q.client.ClientInfo;
import f.g.q.client.TunnelType;
import f.g.q.j.database.DaoProvider;
import app.setup.auth.JsonUtils;
import app.dns.ProtectionStatus;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Subclasses provide initialize, getNetworkStatus, onBssidChanged, onServiceStateChanged, pause,
 * pauseForApp, restart, resume and onEvaluationComplete; the remaining hooks default to no-ops or
 * fixed answers.
 */
public abstract class BasePauseService implements NetworkStateController {
    public static final Logger log;
    /**
     * Set by setEnabled; when true, doze mode alone no longer blocks resuming in
     * updatePausingState. Changing it does not re-evaluate; the new value takes effect on the next
     * evaluation.
     */
    public boolean foregroundService;
    public NetworkController connectionOptions;
    /**
     * Must be assigned before queryLocalServices runs, which asserts it is non-null and casts it
     * to DnsServiceDiscovery.
     */
    public ServiceDiscovery eventSink;
    /**
     * Set when the connection becomes WiFi or when the enabled or protected_network_id prefs
     * change. It makes the next WiFi evaluation run the local-services probe even for a network
     * name that was already probed, and it is cleared as soon as a probe is started.
     */
    public boolean forceLocalCheck;
    /**
     * Last level passed to adjustLevel; getOptimizationLevel returns the same value.
     */
    public int serviceState;
    /**
     * Null until setUseSsl is first called. When it is TRUE, updatePausingState treats the hotspot
     * as on, just as when the reflective tethering check reports enabled.
     */
    public Boolean connectionFlag;
    /**
     * Written by setPaused and setConnected respectively; while either applies (doze only without
     * a foreground service), updatePausingState never takes the resume path.
     */
    public boolean powerSaveMode = false;
    public boolean dozeMode = false;
    /**
     * Set by warnUnsecuredWifi when a known SSID is seen outside a captive portal. Cleared on SSID
     * change, on the first VPN-disconnect broadcast, when there is no network, and when WiFi is
     * not connected. onResult only records the manual-mode disconnect time while it is false.
     */
    public boolean pendingPause = false;
    /**
     * Marks that a VPN-disconnected networkInfo extra was already seen on the current SSID, so
     * only the first such broadcast counts as new; an SSID change resets it.
     */
    public boolean vpnDisconnected = false;
    /**
     * Written by setVpnActive and returned by isSecured; in VPN tunnel mode a true value keeps
     * updatePausingState from resuming.
     */
    public boolean captivePortal = false;
    public boolean secured = false;
    /**
     * Zero means no MCC/MNC retry is running and a positive value is the millis time the first
     * retry began. -1 means the retry window ran out; nothing in this class sets it back, so
     * isMccMncUnavailable pauses on every later evaluation.
     */
    public long simRetryStart = 0L;
    /**
     * UI keys currently reported as showing; a synchronized set, so add, remove and isEmpty calls
     * from different callers don't interleave. isActive is true while at least one key remains.
     */
    public final Set<String> showingUi = Collections.synchronizedSet(new HashSet<>());
    /**
     * Starts STOPPED and changes only through merge, which filters out repeated or out-of-order
     * transitions.
     */
    public ServiceState2 trafficState = ServiceState2.STOPPED;
    /**
     * Preference names whose change makes setListener re-run the full evaluation with
     * SETTINGS_CHANGE. Other keys still get the enabled/protected-network handling there but cause
     * no re-evaluation.
     */
    public Set<String> prefKeys = new HashSet<String>() {
        {
            add("enabled");
            add("pref_license_active");
            add("pausingApp");
            add("optimization_level");
            add("wifi_privacy");
            add("blacklist_enabled");
            add("use_safe_dns");
            add("pref_allow_wifi_compression");
            add("vpn_revoked");
            add("forward_all_cellular_traffic");
            add("max_server_quota");
            add("server_region");
            add("protect_secure_wifis");
            add("wifi_loadbal_enabled");
            add("double_tap");
            add("feature_override_secure");
            add("feature_override_block");
            add("feature_override_optimize");
            add("feature_override_bond");
            add("sps_authz_token");
            add("protected_network_id");
        }
    };
    /**
     * Connection seen at the last evaluation, or when the service was disabled. While the service
     * is disabled, the disable notification is shown only when the current connection differs from
     * this one, so repeated evaluations on one network don't show it again.
     */
    public ConnectionTypeInfo lastCaptiveInfo = null;
    /**
     * Network name last probed for local services; a probe is skipped when the current WiFi name
     * equals it, unless the event is CONNECTION_CHANGE or forceLocalCheck is set.
     */
    public String lastProtectedId = null;
    public final ReportSink reportSink;
    public final PreferencesApi prefs;
    public final AgentSettingsStore settingsStore;
    public final ConnectionDetailsManager connectionDetails;
    public final CompressionProxyState compressionState;
    public final NetworkPolicy networkPolicy;
    public final ClientInfo clientInfo;
    public final DaoProvider daoProvider;
    public final SettingsReader settingsReader;
    public final SimRestrictionListener simRestrictionListener;
    public final DataCompressionListener compressionListener;
    /**
     * Receives a HotspotEvent on each enabled evaluation with a network, and each traffic state
     * that merge accepts.
     */
    public ResponseHandler responseHandler;
    public final ConnectionStateListener connectionStateListener;
    /**
     * Built here from prefs rather than injected; updatePausingState replaces its status at the
     * start of every call.
     */
    public final NetworkTypeTracker tracker;
    public AbstractCacheListener cacheListener;
    public final ConnectionController connectionController;
    public ProxyController wifiFeature;
    public ManualModeController manualMode;
    public TrialManager trialManager;
    public final ProxyControlBase proxyControl;
    public final ProxyService proxyService;
    public final ReportEventListener reportEventListener;
    public final ProtectionStatus protectionStatus;
    public final AgentSettingsListener settingsListener;

    static {
        LoggerProvider loggerProvider = LoggerProvider.INSTANCE;
        String simpleName = BasePauseService.class.getSimpleName();
        log = loggerProvider.loggerFactory.getLogger(simpleName);
    }

    /**
     * Stores the collaborators, then calls the subclass's initialize before wiring manual mode and
     * the connection listener. Because initialize runs inside this constructor, a subclass's own
     * field initializers and constructor body have not yet run when it is called.
     */
    public BasePauseService(ReportSink reportSink,
                            final PreferencesApi prefs,
                            AgentSettingsStore settingsStore,
                            ConnectionDetailsManager connectionDetails,
                            CompressionProxyState compressionState,
                            NetworkPolicy networkPolicy,
                            ClientInfo clientInfo,
                            DaoProvider daoProvider,
                            SettingsReader settingsReader,
                            SimRestrictionListener simRestrictionListener,
                            DataCompressionListener compressionListener,
                            ResponseHandler responseHandler,
                            ConnectionStateListener connectionStateListener,
                            AbstractCacheListener cacheListener,
                            ConnectionController connectionController,
                            ProxyController wifiFeature,
                            ManualModeController manualMode,
                            TrialManager trialManager,
                            ProxyControlBase proxyControl,
                            ProxyService proxyService,
                            ReportEventListener reportEventListener,
                            ProtectionStatus protectionStatus,
                            AgentSettingsListener settingsListener) {
        this.reportSink = reportSink;
        this.prefs = prefs;
        this.settingsStore = settingsStore;
        this.connectionDetails = connectionDetails;
        this.compressionState = compressionState;
        this.networkPolicy = networkPolicy;
        this.clientInfo = clientInfo;
        this.daoProvider = daoProvider;
        this.settingsReader = settingsReader;
        this.simRestrictionListener = simRestrictionListener;
        this.compressionListener = compressionListener;
        this.responseHandler = responseHandler;
        this.connectionStateListener = connectionStateListener;
        this.tracker = new NetworkTypeTracker(prefs);
        this.cacheListener = cacheListener;
        this.connectionController = connectionController;
        this.wifiFeature = wifiFeature;
        this.manualMode = manualMode;
        this.trialManager = trialManager;
        this.proxyControl = proxyControl;
        this.proxyService = proxyService;
        this.reportEventListener = reportEventListener;
        this.protectionStatus = protectionStatus;
        this.settingsListener = settingsListener;
        initialize();
        // Manual mode gets a callback that reads trafficState each time it is invoked rather than
        // a copy of it.
        manualMode.stateFunction = new StateCallback(this);
        // Runs on every connection-type change reported by connectionDetails, before any pause
        // evaluation that change may trigger.
        connectionDetails.addConnectionListener(new ResultCallback<ConnectionType>() {
            @Override
            public void callback(ConnectionType connectionType) {
                PreferencesApi preferences = prefs;
                PrefKey restartsKey = PrefKey.DISABLED_EXCESSIVE_RESTARTS;
                // The excessive-restarts flag is cleared on any network change, whatever the new
                // type is.
                if (preferences.getBoolean(restartsKey)) {
                    BasePauseService.log.warn("Clearing {} for network change", "pref_disabled_excessive_restarts");
                    prefs.setBoolean(restartsKey, false);
                }
                // Only WiFi forces the check, because updatePausingState runs the local-services
                // probe only for WiFi connections.
                if (connectionType == ConnectionType.WIFI) {
                    BasePauseService.log.debug("localServices: Connection changed to WiFi, forcing local services check");
                    BasePauseService.this.forceLocalCheck = true;
                }
            }
        });
    }

    @Override
    public void setPaused(boolean powerSave) {
        this.powerSaveMode = powerSave;
        updatePausingState(false, null, BroadcastEvent.POWER_SAVE_MODE_CHANGE);
    }

    @Override
    public void setConnected(boolean doze) {
        dozeMode = doze;
        if (!doze) {
            connectionStateListener.onChanged(false, true);
        }
        updatePausingState(false, null, BroadcastEvent.DOZE_MODE_CHANGE);
    }

    @Override
    public void setServerRegion(String key, boolean isShowing) {
        if (isShowing) {
            showingUi.add(key);
        } else {
            showingUi.remove(key);
        }
        log.info("setShowingMainUI: {}/{}", key, Boolean.valueOf(isShowing));
    }

    @Override
    public void setOptimizing(boolean optimizing, boolean fullPause) {
        if (optimizing) {
            restart(true, fullPause);
        } else {
            updatePausingState(false, null, BroadcastEvent.SERVICE_CHANGE);
        }
    }

    @Override
    public void setVpnActive(boolean captivePortal) {
        this.captivePortal = captivePortal;
        updatePausingState(false, null, captivePortal ? BroadcastEvent.CAPTIVE_PORTAL_CAPTIVE : BroadcastEvent.CAPTIVE_PORTAL_LOGGED_IN);
        // Set after the evaluation. If that evaluation saw a network-type change and reset
        // awaitingResponse, this assignment replaces the reset with the captive state.
        if (captivePortal) {
            cacheListener.awaitingResponse = true;
        } else {
            cacheListener.awaitingResponse = false;
        }
    }

    @Override
    public void setConnectionOptions(NetworkController connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    /**
     * Called when a local-services probe is started and when an evaluation ends paused while the
     * protection status reports the device is on the protected network.
     */
    public final void clearPauseOnStartup() {
        log.warn("clearing pref PAUSE_ON_STARTUP");
        prefs.removeKey(PrefKey.PAUSE_ON_STARTUP);
    }

    /**
     * Default hook run after each evaluation's SSID and BSSID handling; here it only clears the
     * temporary per-SSID secure-WiFi disable when the current connection is secure. Subclasses may
     * override it.
     */
    public void onNetworkEvaluated(ProxyStateObserver networkStatus, boolean ssidChanged) {
        if (compressionState.getCurrentConnectionInfo().isSecure()) {
            prefs.setBoolean(PrefKey.SWF_TEMPORARILY_DISABLED_FOR_SSID, false);
        }
    }

    /**
     * Returns true when the service ends paused. With forced true it works as a query: pause,
     * resume, onResume and pauseForApp are skipped, but the other steps still run, including pref
     * writes, notifications, probes and reportSink.setEnabled. eventData is passed to
     * getNetworkStatus, and the event selects which warnings and probes apply.
     */
    public final boolean updatePausingState(boolean forced, Object eventData, BroadcastEvent event) {
        // The snapshot is cast to NetworkStateMonitor here and in the tracker, so getNetworkStatus
        // must return that type or a ClassCastException follows.
        ProxyStateObserver networkStatus = getNetworkStatus(eventData);
        NetworkTypeTracker tracker = this.tracker;
        tracker.status = networkStatus;
        // Only broadcasts whose networkInfo extra is not a VPN update the stored type. When
        // connected, it is written only if reading LAST_NETWORK_TYPE through getBooleanOrDefault
        // gives false; disconnecting stores -1.
        if (tracker.hasNonVpnIntent()) {
            NetworkStateMonitor networkStateMonitor = (NetworkStateMonitor) networkStatus;
            if (networkStateMonitor.isConnected()) {
                if (!tracker.prefs.getBooleanOrDefault(PrefKey.LAST_NETWORK_TYPE, false)) {
                    tracker.setLastNetworkType(networkStateMonitor.getNetworkType());
                    log.warn("Initialized network type {}", tracker.getLastNetworkType());
                }
            } else {
                log.warn("Disconnected from network type {}", tracker.getLastNetworkType());
                tracker.setLastNetworkType(-1);
            }
        }
        BroadcastEvent licensesChange = BroadcastEvent.LICENSES_CHANGE;
        Logger logger = log;
        logger.warn("shouldPause: service manager state: {} for {}", networkStatus, event);
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        event.equals(licensesChange);
        boolean shouldPause;
        // An expired trial decides the result at once: none of the network, SSID, BSSID, probe,
        // SIM or cellular steps run for this call.
        if (trialManager.isTrialExpired()) {
            logger.warn("Trial: pausing due to passing trial end date");
            shouldPause = true;
        } else {
            NetworkStateMonitor networkStateMonitor = (NetworkStateMonitor) networkStatus;
            boolean connected = networkStateMonitor.isConnected();
            String bssid = null;
            ConnectionTypeInfo conInfo;
            // Names the connection: on WiFi the SSID token, otherwise the connection type's enum
            // name. It is null when disconnected, which turns off the disabled-notification and
            // probe steps below.
            if (connected) {
                conInfo = new ConnectionTypeInfo(networkStateMonitor.getConnectionType(), null, "Not applicable",
                        networkStateMonitor.getConnectionType() == ConnectionType.WIFI ? settingsStore.getToken()
                                : networkStateMonitor.getConnectionType().name());
            } else {
                conInfo = null;
            }
            event.equals(BroadcastEvent.INITIALIZATION);
            // On WiFi the compression listener receives the current SSID token; on any other
            // network it receives the current time through setTimeout instead.
            if (networkStateMonitor.isWifiConnected()) {
                this.compressionListener.setProxy(settingsStore.getToken());
            } else {
                this.compressionListener.setTimeout(System.currentTimeMillis());
            }
            NetworkPolicy networkPolicy = this.networkPolicy;
            NetworkInfo networkInfo = networkStateMonitor.networkInfo;
            boolean networkRoaming;
            // Roaming is true if either the NetworkInfo or the TelephonyManager reports it; if
            // both are null it counts as not roaming. The result is written to the network policy
            // on every evaluation.
            if (networkInfo == null || !networkInfo.isRoaming()) {
                TelephonyManager telephonyManager = networkStateMonitor.telephonyManager;
                if (telephonyManager == null || !telephonyManager.isNetworkRoaming()) {
                    networkRoaming = false;
                } else {
                    networkRoaming = true;
                }
            } else {
                networkRoaming = true;
            }
            networkPolicy.setEnabled(networkRoaming);
            boolean pauseForNetwork;
            // Only an enabled service computes pauseForNetwork from the network; a disabled one
            // handles the disable notification and leaves pauseForNetwork false.
            if (this.prefs.getBoolean(PrefKey.ENABLED)) {
                proxyControl.cancelNotification(11);
                // With no network the stored SSID and pendingPause are cleared and the service
                // pauses; the hotspot event is not posted on this path.
                if (!networkStateMonitor.isNetworkAvailable()) {
                    logger.warn("No network, pausing vpn");
                    this.prefs.setString(PrefKey.SSID, null);
                    pendingPause = false;
                    pauseForNetwork = true;
                } else {
                    Integer networkType = networkStateMonitor.getNetworkType();
                    NetworkInfo typeInfo = networkStateMonitor.networkInfo;
                    logger.warn("networkInfo type: {} type name: {}", networkType,
                            typeInfo == null ? ConnectionType.NONE.name() : typeInfo.getTypeName());
                    boolean tetheringEnabled;
                    try {
                        // The AP check goes through reflection; any failure, including a null
                        // result failing to unbox inside the try, is logged and treated as
                        // tethering off.
                        tetheringEnabled = (Boolean) networkStateMonitor.isWifiApEnabledMethod.invoke(networkStateMonitor.wifiManager);
                    } catch (Exception ex) {
                        NetworkStateMonitor.log.warn("Can't get wifi ap state", ex);
                        tetheringEnabled = false;
                    }
                    Boolean apState = connectionFlag;
                    boolean hotspotOn;
                    boolean checkSsid;
                    // The hotspot counts as on when connectionFlag is TRUE or tethering reports
                    // enabled; otherwise the WiFi state decides.
                    if ((apState == null || !apState) && !tetheringEnabled) {
                        if (networkStateMonitor.isWifiConnected()) {
                            // WiFi connected with the supplicant UNINITIALIZED while the network
                            // is active pauses directly. A supplicant not yet COMPLETED falls to
                            // the SSID check. COMPLETED calls onWifiCompleted and then pauses only
                            // if the global config disallows WiFi.
                            if (networkStateMonitor.supplicantState != SupplicantState.UNINITIALIZED || !networkStateMonitor.isNetworkActive()) {
                                if (networkStateMonitor.supplicantState != SupplicantState.COMPLETED) {
                                    hotspotOn = false;
                                    pauseForNetwork = false;
                                    checkSsid = true;
                                } else {
                                    onWifiCompleted(event);
                                    if (global.isWifiAllowed()) {
                                        hotspotOn = false;
                                        pauseForNetwork = false;
                                    } else {
                                        log.warn("Wifi not allowed, pausing vpn");
                                        hotspotOn = false;
                                        pauseForNetwork = true;
                                    }
                                    checkSsid = false;
                                }
                            } else {
                                hotspotOn = false;
                                pauseForNetwork = true;
                                checkSsid = false;
                            }
                        } else {
                            // Not on WiFi: the stored SSID and pendingPause are cleared and the
                            // SSID check below decides.
                            this.prefs.setString(PrefKey.SSID, null);
                            pendingPause = false;
                            hotspotOn = false;
                            pauseForNetwork = false;
                            checkSsid = true;
                        }
                    } else {
                        // With the hotspot on, the service keeps running only if the config
                        // doesn't disable the VPN during hotspot and canRunWithHotspot agrees
                        // (true by default).
                        if (!global.getVpn().isDisableWhileHotspot() && canRunWithHotspot()) {
                            pauseForNetwork = false;
                        } else {
                            pauseForNetwork = true;
                        }
                        if (pauseForNetwork) {
                            log.warn("Hotspot on, {} vpn WIFI_AP_CHANGE AP state: {} wifiManager.isWifiAP state: {}",
                                    pauseForNetwork ? "pausing" : "keeping", connectionFlag, Boolean.valueOf(tetheringEnabled));
                        }
                        hotspotOn = true;
                        checkSsid = false;
                    }
                    // The event's flag is true only when the hotspot is on and that is why the
                    // service pauses.
                    responseHandler.post(new HotspotEvent(hotspotOn && pauseForNetwork));
                    // The SSID check pauses exactly when the network is active. For example, WiFi
                    // connected with the supplicant in a state that is neither COMPLETED nor
                    // UNINITIALIZED on an active network ends with pauseForNetwork true.
                    if (checkSsid) {
                        this.prefs.setString(PrefKey.SSID, null);
                        if (!networkStateMonitor.isNetworkActive()) {
                            pauseForNetwork = false;
                        } else {
                            pauseForNetwork = true;
                        }
                    }
                }
            } else {
                // While disabled, the notification is shown only if the config asks for it on this
                // connection type and the connection differs from lastCaptiveInfo; otherwise it is
                // cancelled.
                if (conInfo != null
                        && MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig().isNotifyOnDisable(conInfo.connectionType)) {
                    ConnectionTypeInfo lastInfo = lastCaptiveInfo;
                    if (lastInfo == null || !lastInfo.equals(conInfo)) {
                        proxyControl.showNotification(11);
                    }
                } else {
                    proxyControl.cancelNotification(11);
                }
                pauseForNetwork = false;
            }
            // Skipping LOCAL_SERVICES_RESPONSE keeps a probe's own result from replacing
            // lastCaptiveInfo or starting another probe.
            if (conInfo != null && event != BroadcastEvent.LOCAL_SERVICES_RESPONSE) {
                lastCaptiveInfo = conInfo;
                boolean isConnectionChange = event == BroadcastEvent.CONNECTION_CHANGE;
                if (!PlatformFlags.isJ2objc()) {
                    if (conInfo.connectionType != ConnectionType.WIFI) {
                        log.warn("localServices: skipping TXT Record query: last={} new={}", lastProtectedId, conInfo);
                    } else {
                        Diagnostics.assertTrue(!TextUtils2.isEmptyString(conInfo.name));
                        String lastId;
                        // The probe reruns on CONNECTION_CHANGE, when forced, when nothing was
                        // probed yet, or when the WiFi name differs from lastProtectedId;
                        // otherwise it is skipped.
                        if (!isConnectionChange && !forceLocalCheck && (lastId = lastProtectedId) != null
                                && TextUtils2.stringsEqual(lastId, conInfo.name, false)) {
                            log.warn("localServices: skipping TXT Record query, not forcing evaluation and already performed for connection={}",
                                    lastProtectedId);
                        } else {
                            // The force flag is cleared and the name recorded before the probe
                            // starts, so evaluations arriving while it runs don't start a second
                            // one for the same network.
                            forceLocalCheck = false;
                            lastProtectedId = conInfo.name;
                            clearPauseOnStartup();
                            LocalServicesProbe localServicesProbe = new LocalServicesProbe(this, conInfo);
                            if (PlatformFlags.isJ2objc()) {
                                localServicesProbe.run();
                            } else {
                                TaskScheduler.INSTANCE.scheduleTask(localServicesProbe, 0L, 0L);
                            }
                        }
                    }
                }
            }
            Logger logger1 = log;
            logger1.warn("wifi: isWifiConnectedForSecure={} connected={} suppState={}", Boolean.valueOf(pendingPause),
                    Boolean.valueOf(networkStateMonitor.isWifiConnected()), networkStateMonitor.getSupplicantState());
            logger1.warn("wifiEnabled? {}, suppState: {} ", Boolean.valueOf(networkStateMonitor.isWifiEnabled()),
                    networkStateMonitor.getSupplicantState());
            PreferencesApi preferences = this.prefs;
            PrefKey ssidKey = PrefKey.SSID;
            // Stored and current SSID are normalised from null to "" so that the comparisons below
            // never see null.
            String storedSsid = preferences.getString(ssidKey);
            Charset utf8 = TextUtils2.UTF8;
            if (storedSsid == null) {
                storedSsid = "";
            }
            String currentSsid = settingsStore.getToken();
            if (currentSsid == null) {
                currentSsid = "";
            }
            // The stored SSID is cleared when WiFi is enabled but the supplicant is only
            // ASSOCIATED, or when the network type is 0 with a network available. The log line
            // fires only when there was something to clear or it differs from the current SSID.
            if (networkStateMonitor.isWifiEnabled() && networkStateMonitor.supplicantState == SupplicantState.ASSOCIATED
                    || networkStateMonitor.getNetworkType() == 0 && networkStateMonitor.isNetworkAvailable()) {
                if (!storedSsid.isEmpty() || !currentSsid.equals(storedSsid)) {
                    logger1.warn("Clearing SSID");
                }
                this.prefs.setString(ssidKey, null);
            }
            boolean bssidChanged;
            // The BSSID is tracked only when WiFi is connected, the monitor reports connected and
            // the network type is 1. The new value is compared with the stored one
            // case-insensitively, with null read as "".
            if (networkStateMonitor.isWifiConnected() && networkStateMonitor.isConnected() && networkStateMonitor.getNetworkType() == 1) {
                bssid = settingsStore.getAccountName();
                String newBssid = bssid == null ? "" : bssid;
                PreferencesApi bssidPrefs = this.prefs;
                PrefKey bssidKey = PrefKey.BSSID;
                String oldBssid = bssidPrefs.getString(bssidKey);
                bssidChanged = !newBssid.equalsIgnoreCase(oldBssid == null ? "" : oldBssid);
                // A null BSSID or one shorter than 8 characters is rejected: the stored BSSID and
                // access-point id are reset and no change is reported.
                if (bssid == null || bssid.length() < 8) {
                    logger1.error("Invalid bssid={}, ssid={}", bssid, currentSsid);
                    this.prefs.setString(bssidKey, null);
                    this.prefs.setLong(PrefKey.NETWORK_ACCESS_POINT_ID, 0L);
                    bssidChanged = false;
                }
            } else {
                // Off WiFi the stored BSSID and access-point id are reset on every evaluation, so
                // returning later to the same access point is reported as a change.
                this.prefs.setString(PrefKey.BSSID, null);
                this.prefs.setLong(PrefKey.NETWORK_ACCESS_POINT_ID, 0L);
                bssidChanged = false;
            }
            if (bssidChanged) {
                // The log after the hook reads BSSID and NETWORK_ACCESS_POINT_ID back from prefs,
                // so it shows whatever onBssidChanged stored.
                onBssidChanged(bssid, currentSsid);
                logger1.warn("New bssid={}, networkAccessPointID={}", this.prefs.getString(PrefKey.BSSID),
                        Long.valueOf(this.prefs.getLong(PrefKey.NETWORK_ACCESS_POINT_ID)));
            }
            // Read after the possible clear above, so a cleared SSID makes any non-empty current
            // SSID count as changed. For example, stored "Home" is cleared at ASSOCIATED, and then
            // current "Home" compared with "" gives ssidChanged true.
            String previousSsid = this.prefs.getString(ssidKey);
            boolean ssidChanged = !currentSsid.equalsIgnoreCase(previousSsid == null ? "" : previousSsid);
            boolean shouldWarn;
            // The known-SSID warning and SSID storage run only when WiFi is enabled, the
            // supplicant is COMPLETED, the network type is 1 and the monitor reports connected.
            if (networkStateMonitor.isWifiEnabled() && networkStateMonitor.supplicantState == SupplicantState.COMPLETED
                    && networkStateMonitor.getNetworkType() == 1 && networkStateMonitor.isConnected()) {
                Intent intent = networkStateMonitor.intent;
                boolean newVpnDisconnect;
                if (intent != null) {
                    NetworkInfo extraInfo;
                    boolean vpnInfoDisconnected;
                    // type 17 is ConnectivityManager.TYPE_VPN
                    if (intent != null && (extraInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo")) != null
                            && extraInfo.getType() == 17
                            && extraInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        vpnInfoDisconnected = true;
                    } else {
                        vpnInfoDisconnected = false;
                    }
                    // A VPN-disconnected broadcast counts as new only the first time on a given
                    // SSID; vpnDisconnected then suppresses repeats until the SSID changes.
                    if (vpnInfoDisconnected) {
                        logger1.warn("Vpn disconnected");
                        if (!this.vpnDisconnected) {
                            newVpnDisconnect = true;
                            this.vpnDisconnected = true;
                        } else {
                            newVpnDisconnect = false;
                        }
                    } else {
                        newVpnDisconnect = false;
                    }
                } else {
                    newVpnDisconnect = false;
                }
                if (ssidChanged) {
                    logger1.warn("New SSID={}, previous SSID={}", currentSsid, this.prefs.getString(ssidKey));
                    this.vpnDisconnected = false;
                }
                // The stored SSID is written only here, so ssidChanged stays true on later
                // evaluations until a completed-WiFi evaluation stores the new name.
                if (ssidChanged || newVpnDisconnect) {
                    pendingPause = false;
                    this.prefs.setBoolean(PrefKey.SECURITY_DIALOG_SHOWN, false);
                    this.prefs.setString(ssidKey, currentSsid);
                }
                // A warning is due when the settings store has the SSID as a key and the
                // connection is not marked captive.
                if (settingsStore.hasKey(currentSsid) && !connectionDetails.captive) {
                    shouldWarn = true;
                } else {
                    shouldWarn = false;
                }
                logger1.warn("wifi state: ssid={} ssidChanged={} shouldWarn={}/{} iscaptive={}", currentSsid,
                        Boolean.valueOf(ssidChanged), Boolean.valueOf(shouldWarn),
                        Boolean.valueOf(settingsStore.hasKey(currentSsid)), Boolean.valueOf(connectionDetails.captive));
            } else {
                shouldWarn = false;
            }
            // Order matters: connection details are refreshed, then onNetworkEvaluated and
            // onEvaluationComplete run, and only then can the unsecured-WiFi warning set
            // pendingPause.
            connectionDetails.onConnectionChange(true);
            onNetworkEvaluated(networkStateMonitor, ssidChanged);
            onEvaluationComplete();
            // ESTABLISHING_VPN, LICENSES_CHANGE and SERVICE_STATE_UPDATE never trigger the
            // warning, even on a known SSID.
            if (shouldWarn && event != BroadcastEvent.ESTABLISHING_VPN && event != licensesChange
                    && event != BroadcastEvent.SERVICE_STATE_UPDATE) {
                warnUnsecuredWifi(event);
            }
            // Manual mode may override the network result; the SIM check runs only if that doesn't
            // pause, and the cellular rule only if neither does.
            shouldPause = checkManualMode(pauseForNetwork, currentSsid);
            if (!shouldPause) {
                shouldPause = checkSimRestriction();
            }
            if (!shouldPause) {
                boolean cellularBlocked;
                // The cellular rule uses compressionState's current connection type, not the
                // monitor snapshot used above.
                if (!global.isCellularAllowed() && compressionState.getCurrentConnectionInfo().connectionType != ConnectionType.WIFI) {
                    logger1.warn("Cellular not allowed, pausing");
                    cellularBlocked = true;
                } else {
                    cellularBlocked = false;
                }
                if (cellularBlocked) {
                    shouldPause = true;
                }
            }
            // onNetworkBlocked is called only when the verdict is to pause while the network is
            // still active.
            if (shouldPause && networkStateMonitor.isNetworkActive()) {
                NetworkInfo blockedInfo = networkStateMonitor.networkInfo;
                logger1.error("{} NETWORK BLOCKED", blockedInfo == null ? ConnectionType.NONE.name() : blockedInfo.getTypeName());
                onNetworkBlocked();
            }
            logger1.warn("shouldPause: {}", Boolean.valueOf(shouldPause));
        }
        // hasConnectionChanged also stores the current type, so this reset runs once per type
        // change. It clears awaitingResponse and marks the listener active only on WiFi.
        if (tracker.hasConnectionChanged()) {
            ConnectionType activeConnectionType = connectionDetails.connectionType;
            String curSsid = settingsStore.getToken();
            log.warn("onConnectionEvaluated: active={} curSsid={} suppState={}", activeConnectionType, curSsid,
                    ((NetworkStateMonitor) tracker.status).getSupplicantState());
            AbstractCacheListener cacheListener = this.cacheListener;
            cacheListener.awaitingResponse = false;
            ConnectionType wifi = ConnectionType.WIFI;
            cacheListener.active = activeConnectionType.equals(wifi);
            CacheEntry state = cacheListener.state;
            Objects.requireNonNull(state);
            // Off WiFi the cache entry records the disconnection time. On WiFi the entry is reset
            // when its url differs from the SSID, or when the SSID matches but the last timestamp
            // is older than the new-session threshold. For example, with a 300 s threshold, a gap
            // of 301000 ms exceeds 300000 and resets it; a null timestamp keeps it.
            if (!activeConnectionType.equals(wifi)) {
                CacheEntry.logger.warn("MITM connectionType!=WIFI, set disconnectionTime");
                state.timestamp = System.currentTimeMillis();
            } else if (!state.url.equals(curSsid)) {
                CacheEntry.logger.warn("MITM connecting to new wifi, reset ssid and isMITMAllowed");
                state.url = "";
                state.stored = false;
            } else if (state.timestamp != null && System.currentTimeMillis() - state.timestamp
                    > MoboConfigInstance.get().getGlobal().getSecondsBeforeNewWifiSession() * 1000L) {
                CacheEntry.logger.warn("MITM connecting to same wifi but outside of threshold");
                state.stored = false;
                state.url = "";
            } else {
                CacheEntry.logger.warn("MITM connecting to same wifi but within threshold");
            }
            // mitmReported is cleared on every type change, whichever of the branches above ran.
            cacheListener.mitmReported = false;
        }
        boolean paused;
        // Only the resume path leaves this block with paused false; the disabled, pausing-app and
        // blocked paths all fall through to paused true.
        evaluation: {
            if (this.prefs.getBoolean(PrefKey.ENABLED)) {
                String pausingApp = this.prefs.getString(PrefKey.PAUSE_APP);
                // A pausing app takes priority over every other rule: pauseForApp runs (unless
                // forced) and the result is paused.
                if (pausingApp != null) {
                    FormatHelper.warnWith("setPausingState: pausingApp=", pausingApp, log);
                    if (!forced) {
                        pauseForApp(pausingApp);
                    }
                } else {
                    boolean pauseForCaptivePortal;
                    boolean isServicePaused;
                    boolean isVpnRevoked;
                    // Resuming needs, in order: no power save, not dozing without a foreground
                    // service, and no shouldPause verdict. Then no captive portal in VPN tunnel
                    // mode, reportSink.setEnabled(true) returning false, the VPN not revoked,
                    // proxyService secured, and the protection status not on-net.
                    if (!isPowerSaveMode() && !(dozeMode && !foregroundService) && !shouldPause) {
                        if (clientInfo.getTunnelType() == TunnelType.VPN) {
                            log.warn("Pausing for CP: " + this.captivePortal);
                            pauseForCaptivePortal = this.captivePortal;
                        } else {
                            pauseForCaptivePortal = false;
                        }
                        if (!pauseForCaptivePortal) {
                            // This call happens even in forced query mode, so a query still
                            // enables the report sink.
                            isServicePaused = reportSink.setEnabled(true);
                            if (!isServicePaused) {
                                isVpnRevoked = this.prefs.getBoolean(PrefKey.VPN_REVOKED);
                                if (!isVpnRevoked && proxyService.isSecured() && !protectionStatus.isOnNet()) {
                                    // Forced calls only log the decision; otherwise onResume runs
                                    // before resume.
                                    log.debug("{}: RESUME", forced ? "queryPausingState" : "setPausingState");
                                    if (!forced) {
                                        onResume();
                                        resume();
                                    }
                                    paused = false;
                                    break evaluation;
                                }
                            } else {
                                isVpnRevoked = false;
                            }
                        } else {
                            isServicePaused = false;
                            isVpnRevoked = false;
                        }
                    } else {
                        pauseForCaptivePortal = false;
                        isServicePaused = false;
                        isVpnRevoked = false;
                    }
                    // The logged flags show which condition blocked resuming; flags the code never
                    // reached keep their false defaults.
                    log.warn("setPausingState: PAUSE: powerSaveMode={} dozeMode={} foregroundService={} pauseForConnectionState={} pauseForCaptivePortal={} isServicePaused={} isVpnRevoked={} authProvidersRegistered={} networkProtected={}",
                            Boolean.valueOf(this.powerSaveMode), Boolean.valueOf(dozeMode), Boolean.valueOf(foregroundService),
                            Boolean.valueOf(shouldPause), Boolean.valueOf(pauseForCaptivePortal), Boolean.valueOf(isServicePaused),
                            Boolean.valueOf(isVpnRevoked), Boolean.valueOf(proxyService.isSecured()),
                            Boolean.valueOf(protectionStatus.isOnNet()));
                    if (!forced) {
                        pause();
                    }
                }
            } else {
                // A disabled service calls no pause hook; only the return value reports it as
                // paused.
                log.warn("setPausingState: ENABLED false, pause");
            }
            paused = true;
        }
        if (paused && protectionStatus.isOnNet()) {
            clearPauseOnStartup();
        }
        return paused;
    }

    /**
     * Compares the probe's TXT value with the stored protected network id, ignoring case; an empty
     * or null stored id never matches. For example, stored "Corp" and value "corp" give true.
     */
    public final boolean isProtectedNetwork(String protectedDomName) {
        String protectedNetworkId = prefs.getString(PrefKey.PROTECTED_NETWORK_ID);
        log.debug("localServices: protectedNetworkId: {} txtValue: {}", protectedNetworkId, protectedDomName);
        return TextUtils2.isNotEmptyString(protectedNetworkId) && protectedNetworkId.equalsIgnoreCase(protectedDomName);
    }

    /**
     * -1 is written by checkSimRestriction once the retry window has run out, so from then on
     * every SIM check pauses.
     */
    public boolean isMccMncUnavailable() {
        if (simRetryStart == -1L) {
            log.warn("Can't get MCC MNC, pausing");
            return true;
        }
        return false;
    }

    public boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    /**
     * In debug builds a stored id matching "northwind" completes the promise immediately with that
     * string. Otherwise a ServiceQueryTask on the DnsServiceDiscovery sink is scheduled with zero
     * delay, and the promise completes from that task.
     */
    public void queryLocalServices(String[] protectedDomNames, String transportProtocol, String domain, String targetIpAddr,
            ResultCallback<String> promise) {
        log.debug("localServices: serviceNames={} type={} domain={}", protectedDomNames, transportProtocol, domain);
        Diagnostics.assertTrue(eventSink != null);
        if (Diagnostics.debugEnabled && TextUtils2.stringsEqual("northwind", this.prefs.getString(PrefKey.PROTECTED_NETWORK_ID), true)) {
            promise.callback("northwind");
        } else {
            DnsServiceDiscovery discovery = (DnsServiceDiscovery) eventSink;
            Objects.requireNonNull(discovery);
            TaskScheduler.INSTANCE.scheduleTask(
                    new ServiceQueryTask(discovery, protectedDomNames, transportProtocol, domain, targetIpAddr, promise), 0L, 0L);
        }
    }

    /**
     * The base version only sets pendingPause and ignores the event; subclasses may override it to
     * warn the user.
     */
    public void warnUnsecuredWifi(BroadcastEvent broadcastEvent) {
        pendingPause = true;
    }

    @Override
    public ServiceState2 getConnectionState() {
        return trafficState;
    }

    /**
     * Manual mode is consulted only when no secure-WiFi, blocking or optimization feature is
     * active and the device is connected over WiFi; otherwise isPaused passes through unchanged.
     */
    public boolean checkManualMode(boolean isPaused, String ssid) {
        ProxyController features = wifiFeature;
        return !features.isSecureWifiActive() && !features.isBlockingActive() && !features.isOptimizationActive()
                && connectionDetails.connectionType.equals(ConnectionType.WIFI) && connectionDetails.isConnected()
                ? manualMode.pauseForSsid(isPaused, ssid)
                : isPaused;
    }

    /**
     * Returns true to pause. It returns false without clearing when the config has no restriction,
     * and clears the restriction when the SIM list is null or empty. Blank operators with
     * delay-on-error retry until the window ends, then give up for good. If every operator is
     * disallowed it reports the first one and pauses. For example, list [A, B] with only B
     * disallowed gives count 1 of 2, which clears the restriction and returns false.
     */
    public boolean checkSimRestriction() {
        boolean unavailable = isMccMncUnavailable();
        boolean restrictionReported = true;
        if (unavailable) {
            return true;
        }
        SimRestrictionConfig simRestrictionConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
        boolean restrictedSim = false;
        if (simRestrictionConfig != null && simRestrictionConfig.hasRestriction()) {
            List<String> operators = settingsReader.getSimMccMncList();
            String networkOperator = settingsReader.getNetworkMccMnc();
            if (operators != null && !operators.isEmpty()) {
                Iterator<String> iterator = operators.iterator();
                int disallowedCount = 0;
                restrictedSim = false;
                boolean retryFailed;
                while (true) {
                    if (!iterator.hasNext()) {
                        retryFailed = false;
                        break;
                    }
                    String operator = iterator.next();
                    // Non-blank operators, or any operator when delay-on-error is off, are only
                    // counted against the network operator; only blank ones enter the retry logic.
                    if (!operator.trim().isEmpty() || !simRestrictionConfig.isDelayStartOnError()) {
                        if (!simRestrictionConfig.isAllowed(operator, networkOperator)) {
                            disallowedCount++;
                        }
                        continue;
                    }
                    long retryStart = simRetryStart;
                    // The window is inclusive of its end. For example, a start at 1000 ms with a
                    // 30000 ms interval keeps retrying through 31000 and gives up at 31001. The
                    // default scheduleSimRetry does nothing, so the base class only retries when
                    // another evaluation happens.
                    if (retryStart == 0L || simRestrictionConfig.getMaxRetryIntervalMillis() + retryStart >= System.currentTimeMillis()) {
                        log.warn("Couldn't get MCC MNC, retrying after delay");
                        if (simRetryStart == 0L) {
                            simRetryStart = System.currentTimeMillis();
                        }
                        scheduleSimRetry();
                        restrictedSim = true;
                        continue;
                    }
                    simRetryStart = -1L;
                    log.warn("Couldn't get MCC MNC");
                    simRestrictionListener.notifySimRestricted(operator, networkOperator);
                    retryFailed = true;
                    restrictedSim = true;
                    break;
                }
                // After giving up early the loop has not counted every operator, so this branch
                // can't match then and the restriction stays reported. A retry still in progress
                // leaves retryFailed false, so the restriction is cleared even though the method
                // returns true.
                if (disallowedCount == operators.size()) {
                    Logger logger = log;
                    FormatHelper.appendAndLog(new StringBuilder("Disallowed MCC MNC, pausing "), operators.get(0), logger);
                    simRestrictionListener.notifySimRestricted(operators.get(0), networkOperator);
                    restrictedSim = true;
                } else {
                    restrictionReported = retryFailed;
                }
            } else {
                restrictionReported = false;
            }
            if (!restrictionReported) {
                simRestrictionListener.clearSimRestriction();
            }
        }
        return restrictedSim;
    }

    @Override
    public boolean isActive() {
        boolean showing = !showingUi.isEmpty();
        log.info("isShowingMainUI: {}", Boolean.valueOf(showing));
        return showing;
    }

    @Override
    public Transform<Void, ServiceState2> getTask() {
        return new StateCallback(this);
    }

    @Override
    public int adjustLevel(int pauseState) {
        int currentState = this.serviceState;
        if (pauseState != currentState) {
            if (!prefs.isDeveloperMode() && !Diagnostics.debugEnabled) {
                log.warn("Service state change: {} to {}", Integer.valueOf(this.serviceState), Integer.valueOf(pauseState));
            } else {
                log.warn("Service state change: " + this.serviceState + " to " + pauseState, new Exception());
            }
        } else {
            log.debug("Service state change: {} to {}", Integer.valueOf(currentState), Integer.valueOf(pauseState));
        }
        this.serviceState = pauseState;
        onServiceStateChanged(pauseState);
        return pauseState;
    }

    @Override
    public void setEnabled(boolean enable) {
        foregroundService = enable;
    }

    @Override
    public void setRetrying(boolean isRetrying) {
        if (isRetrying) {
            restart(true, false);
        } else {
            updatePausingState(false, null, BroadcastEvent.SERVICE_CHANGE);
        }
    }

    @Override
    public int getOptimizationLevel() {
        return serviceState;
    }

    @Override
    public boolean isEventEnabled(BroadcastEvent isPauseServicePref) {
        return updatePausingState(true, null, isPauseServicePref);
    }

    @Override
    public ServiceState2 merge(ServiceState2 newState) {
        ServiceState2 started = ServiceState2.STARTED;
        boolean ignore;
        if (trafficState != newState) {
            int ordinal = newState.ordinal();
            if (ordinal != 0 ? ordinal != 3 || trafficState == ServiceState2.STOPPING : trafficState != started) {
                ignore = false;
            } else {
                ignore = true;
            }
        } else {
            ignore = true;
        }
        if (ignore) {
            log.warn("Ignoring updateNetworkTrafficRedirectingState: newState={} current={}", newState, trafficState);
            return trafficState;
        }
        trafficState = newState;
        responseHandler.post(newState);
        compressionListener.onError(trafficState);
        log.warn("NetworkTrafficRedirectingState: {}", trafficState);
        long timestamp = System.currentTimeMillis();
        ServiceState2 state = trafficState;
        if (state == started) {
            reportEventListener.onFeatureStateChange(timestamp, 9);
        } else if (state == ServiceState2.STOPPED) {
            reportEventListener.onFeatureStateChange(timestamp, 8);
        }
        return trafficState;
    }

    @Override
    public void setListener(PrefSession prefSession) {
        String changedKey = prefSession.namespace;
        PrefKey enabledKey = PrefKey.ENABLED;
        // When disabled while connected, the current connection becomes lastCaptiveInfo, so the
        // disable notification is not shown for that same connection. When enabled on WiFi with no
        // protected id, a probe is forced.
        if (changedKey.equals("enabled")) {
            if (connectionDetails.isConnected()) {
                if (!prefs.getBoolean(enabledKey)) {
                    lastCaptiveInfo = new ConnectionTypeInfo(connectionDetails.connectionType, null, "Not applicable",
                            connectionDetails.connectionType == ConnectionType.WIFI ? settingsStore.getToken()
                                    : connectionDetails.connectionType.name());
                } else if (connectionDetails.connectionType == ConnectionType.WIFI
                        && TextUtils2.isEmptyString(prefs.getString(PrefKey.PROTECTED_NETWORK_ID))) {
                    log.debug("localServices: Enabled pref changed with empty protectedNetworkId, forcing local services check");
                    forceLocalCheck = true;
                }
            }
            protectionStatus.setUserDisabled(protectionStatus.isUserDisabled());
        } else {
            String otherKey = prefSession.namespace;
            // A changed protected network id forces a fresh probe only when the connection is
            // WiFi.
            if (otherKey.equals("protected_network_id")) {
                Logger logger = log;
                logger.warn("localServices: Protected network ID pref changed");
                if (connectionDetails.connectionType == ConnectionType.WIFI) {
                    logger.warn("localServices: Protected network ID pref changed, forcing local services check");
                    forceLocalCheck = true;
                }
            }
        }
        // Both "enabled" and "protected_network_id" are in prefKeys, so the flags set above are
        // always followed by a SETTINGS_CHANGE evaluation.
        if (prefKeys.contains(prefSession.namespace)) {
            Logger logger = log;
            FormatHelper.appendAndLog(new StringBuilder("onSharedPreferenceChange: preference="), prefSession.namespace, logger);
            updatePausingState(false, null, BroadcastEvent.SETTINGS_CHANGE);
        }
    }

    @Override
    public boolean isConnected() {
        return secured;
    }

    @Override
    public boolean isSecured() {
        // Returns the captive-portal flag written by setVpnActive.
        return captivePortal;
    }

    @Override
    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    @Override
    public void setConnectionType(ConnectionType connectionType) {
        String curSsid = settingsStore.getToken();
        Charset utf8 = TextUtils2.UTF8;
        if (curSsid == null) {
            curSsid = "";
        }
        if (connectionType == ConnectionType.WIFI && !JsonUtils.isFeatureEnabled(prefs, FeatureType.SECUREWIFI)
                && !connectionDetails.captive && settingsStore.isFlagSet(curSsid)) {
            CompressionProxyState compressionState = this.compressionState;
            if (f.e.a.d.d.o.r.b.K(compressionState, prefs, this.networkPolicy, compressionState.getCurrentConnectionInfo().isSecure()).isUseSSL()) {
                log.warn("New UnSecured Session SSID={}", curSsid);
                settingsStore.setServerId(curSsid);
            }
        }
    }

    @Override
    public void setUseSsl(boolean useSSL) {
        Boolean currentFlag = connectionFlag;
        if (currentFlag == null || currentFlag.booleanValue() != useSSL) {
            connectionFlag = useSSL;
            updatePausingState(false, null, BroadcastEvent.CONNECTION_CHANGE);
        }
    }

    @Override
    public void onResult(Object result) {
        connectionDetails.onConnectionChange(false);
        connectionController.setConnectionType(connectionDetails.connectionType);
        updatePausingState(false, result, BroadcastEvent.CONNECTION_CHANGE);
        if (!pendingPause) {
            ManualModeController manual = manualMode;
            Objects.requireNonNull(manual);
            Logger manualLog = ManualModeController.log;
            manualLog.warn("ManualMode: disconnect");
            if (manual.isAutoSecureEnabled() && manual.ssidManager.getLastUpdateTime() == 0L) {
                manualLog.debug("ManualMode: disconnect set disconnect time to : {}", Long.valueOf(System.currentTimeMillis()));
                manual.ssidManager.setLastUpdateTime(System.currentTimeMillis());
            }
        }
    }

    @Override
    public boolean shouldHandle(BroadcastEvent value) {
        return updatePausingState(false, null, value);
    }

    public abstract void onEvaluationComplete();

    /**
     * Called only when the verdict is to pause while the network is active; no-op by default.
     */
    public void onNetworkBlocked() {
    }

    /**
     * Called when WiFi is connected with the supplicant COMPLETED, before the WiFi-allowed config
     * check.
     */
    public void onWifiCompleted(BroadcastEvent broadcastEvent) {
    }

    /**
     * Called from the constructor after the fields are set but before manual mode and the
     * connection listener are wired.
     */
    public abstract void initialize();

    /**
     * Consulted only while the hotspot is on and the config allows the VPN during hotspot;
     * returning false pauses.
     */
    public boolean canRunWithHotspot() {
        return true;
    }

    /**
     * Must return a NetworkStateMonitor; eventData is the result passed to onResult, or null for
     * other triggers.
     */
    public abstract ProxyStateObserver getNetworkStatus(Object eventData);

    /**
     * Receives a BSSID already checked to be at least 8 characters and the current SSID ("" when
     * unknown).
     */
    public abstract void onBssidChanged(String bssid, String ssid);

    /**
     * Runs just before resume on the unforced resume path.
     */
    public void onResume() {
    }

    public abstract void onServiceStateChanged(int state);

    public abstract void pause();

    public abstract void pauseForApp(String pausingApp);

    public abstract void restart(boolean force, boolean fullPause);

    public abstract void resume();

    /**
     * Called on each evaluation that is still inside the SIM retry window; the base version does
     * nothing.
     */
    public void scheduleSimRetry() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isTrusted() {
        return false;
    }

    @Override
    public void onError(Object error) {
    }

    /**
     * Pairs the latest network snapshot with the last network type, which is kept in the
     * LAST_NETWORK_TYPE pref rather than in a field.
     */
    public static class NetworkTypeTracker {
        public ProxyStateObserver status;
        public final PreferencesApi prefs;

        public NetworkTypeTracker(PreferencesApi prefs) {
            this.prefs = prefs;
        }

        public final Integer getLastNetworkType() {
            return prefs.getInt(PrefKey.LAST_NETWORK_TYPE);
        }

        /**
         * Only a connected snapshot from a non-VPN broadcast is compared. The current type is then
         * stored unconditionally, so a second call on the same snapshot returns false. For
         * example, stored 1 and current 0 give true and store 0.
         */
        public boolean hasConnectionChanged() {
            boolean nonVpnIntent = hasNonVpnIntent();
            boolean changed = false;
            if (nonVpnIntent && ((NetworkStateMonitor) status).isConnected()) {
                int networkType = ((NetworkStateMonitor) status).getNetworkType();
                if (getLastNetworkType().intValue() != networkType) {
                    changed = true;
                }
                if (changed) {
                    BasePauseService.log.warn("Connection changed: lastNetworkType={} currentNetworkType={}", getLastNetworkType(),
                            Integer.valueOf(networkType));
                }
                setLastNetworkType(networkType);
            }
            return changed;
        }

        public final void setLastNetworkType(int networkType) {
            prefs.setInt(PrefKey.LAST_NETWORK_TYPE, networkType);
        }

        /**
         * True only when a snapshot exists and carries an intent whose networkInfo extra is
         * missing or is not the VPN type; a null snapshot or null intent gives false.
         */
        public final boolean hasNonVpnIntent() {
            ProxyStateObserver current = status;
            boolean result = false;
            if (current != null) {
                Intent intent = ((NetworkStateMonitor) current).intent;
                NetworkInfo extraInfo;
                boolean vpnEvent;
                // type 17 is ConnectivityManager.TYPE_VPN
                if (intent != null && (extraInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo")) != null
                        && extraInfo.getType() == 17) {
                    vpnEvent = true;
                } else {
                    vpnEvent = false;
                }
                if (!vpnEvent && ((NetworkStateMonitor) status).intent != null) {
                    result = true;
                }
            }
            return result;
        }
    }
}
