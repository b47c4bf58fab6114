/*
 * Adds Wi-Fi and platform-specific handling on top of the pause service: connection type changes,
 * background restriction checks, BSSID changes, unsecured Wi-Fi warnings, SIM restriction retries
 * and task cleanup after evaluation. The constructor passes most dependencies up to the
 * superclass, then field-injects four members and registers a listener that forwards each new
 * ConnectionType to setConnectionType. pendingPause is shared with the superclass: initialize and
 * warnUnsecuredWifi set it, and checkManualMode reads it. Several handlers hand events to
 * handleEvent on the concrete service, and subclasses supply handleUnavailable.
 */
package app.cache.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;

import app.account.match.ProxyService;
import f.g.q.client.ClientInfo;
import f.g.q.client.TunnelType;
import f.g.q.j.database.DaoProvider;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.NetworkAccessPointDao;
import app.alerts.NetworkUtils;
import f.g.k.cacheentry.AbstractCacheListener;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.DataCompressionListener;
import app.cache.stats2.LabelledScore;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import app.di.ProxyController;
import app.di.WifiUtils;
import app.di.component.OpenLanriLixService;
import app.dns.ProtectionStatus;
import app.prefs.BroadcastEvent;
import app.prefs.EventSink;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.TrialManager;
import app.report.events.ReportEventListener;
import net.rallaro.channel.SocketManagerProvider;
import net.rallaro.channel.SocketProtectorHolder;
import portal.notifications.CaptivePortalNotifier;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Wi-Fi specific behaviour of the pause service. Most state comes from BasePauseService, and
 * several methods assume this is an OpenLanriLixService.
 */
public abstract class SecureWifiService extends BasePauseService {
    /**
     * These four injected fields are assigned by the inject call in the constructor. That call
     * runs after super(...), so they are still null while the superclass constructor executes.
     */
    @Inject public ProxyStateListener cacheManager;
    @Inject public Context context;
    @Inject public ServiceProvider accessPointRepo;
    @Inject public EventSink wifiTracker;

    /**
     * Supplies the socket manager that addCallback uses for the cellular blocking check when Wi-Fi
     * is not connected.
     */
    public final SocketManagerProvider socketManagerProvider;
    /**
     * This flag only matters together with the SDK check in isLegacyVpnSupported.
     */
    public boolean legacyVpnEnabled;

    public SecureWifiService(Context c, ReportSink dnsCacheConfig, PreferencesApi stateStore, AgentSettingsStore settingsStore, ConnectionDetailsManager connectionStateMonitorImpl, CompressionProxyState dcpState, NetworkPolicy networkStateProvider, ClientInfo remoteConfig, DaoProvider cacheManager, SettingsReader sessionProvider, SimRestrictionListener sessionHelper, DataCompressionListener dataCompressionManager, ResponseHandler subscriptionManager, ConnectionStateListener puxyResolver, AbstractCacheListener dataCompressionInterceptor, ConnectionController dataCompressionSessionManager, ProxyController proxyWrapper, ManualModeController sessionTracker, TrialManager subscriptionHelper, ProxyControlBase casHelper, ProxyService ssoActivation, ReportEventListener eventPublisher, ProtectionStatus protectionStatusManager, AgentSettingsListener settingsListener) {
        super(dnsCacheConfig, stateStore, settingsStore, connectionStateMonitorImpl, dcpState, networkStateProvider, remoteConfig, cacheManager, sessionProvider, sessionHelper, dataCompressionManager, subscriptionManager, puxyResolver, dataCompressionInterceptor, dataCompressionSessionManager, proxyWrapper, sessionTracker, subscriptionHelper, casHelper, ssoActivation, eventPublisher, protectionStatusManager, settingsListener);
        ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(c.getApplicationContext()).getComponent()).inject(this);
        // The listener is registered only after injection has finished. Each value it receives is
        // cast to ConnectionType, so the monitor must only report that type.
        connectionStateMonitorImpl.addConnectionListener(new ResultCallback() {
            @Override
            public void callback(Object obj) {
                setConnectionType((ConnectionType) obj);
            }
        });
        this.socketManagerProvider = new SocketProtectorHolder();
    }

    @Override
    public void reset() {
        // Sends command code 515 through ServiceManager first, then asks addCallback whether
        // background restrictions apply. On Wi-Fi, addCallback answers false right away, so the
        // non-restricted branch runs.
        ServiceManager.sendCommand(((OpenLanriLixService) this).context, 515);
        addCallback(new ResultCallback() {
            @Override
            public void callback(Object obj) {
                Boolean bool = (Boolean) obj;
                // A null or false result means no restriction, so the pausing state is updated
                // with false and the BACKGROUND_RESTRICTIONS_CHANGE event. Only an explicit true
                // sends the enable-VPN command with both flags false.
                if (bool == null || !bool.booleanValue()) {
                    BasePauseService.log.warn("Background restrictions changed");
                    SecureWifiService.this.updatePausingState(false, null, BroadcastEvent.BACKGROUND_RESTRICTIONS_CHANGE);
                    return;
                }
                BasePauseService.log.warn("Background restrictions enabled, pausing");
                OpenLanriLixService.sendEnableVpnCommand(((OpenLanriLixService) SecureWifiService.this).context, false, false);
            }
        });
    }

    @Override
    @TargetApi(23)
    public void onEvaluationComplete() {
        // AppTask APIs need API 23, so lower versions only log the version. On 23 and above, a
        // task is touched only when the current connection reports secure. Any exception is logged
        // and swallowed.
        int i = Build.VERSION.SDK_INT;
        Logger logger = log;
        logger.debug("version: " + i);
        if (i >= 23) {
            try {
                if (compressionState.getCurrentConnectionInfo().isSecure()) {
                    ActivityManager activityManager = (ActivityManager) this.context.getSystemService("activity");
                    // With no ActivityManager the method returns without logging anything.
                    if (activityManager == null) {
                        return;
                    }
                    List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                    if (appTasks != null && appTasks.size() > 0) {
                        ActivityManager.AppTask appTask = appTasks.get(0);
                        // Every link of appTask.getTaskInfo().topActivity is null-checked before
                        // the class name is read. Only the first task is marked excluded from
                        // recents, and only when its top activity name contains
                        // "UnsecuredWifiNetworkActivity".
                        if (appTask != null && appTask.getTaskInfo() != null && appTask.getTaskInfo().topActivity != null) {
                            logger.warn("topActivity: " + appTasks.get(0).getTaskInfo().topActivity.getClassName());
                            if (appTasks.get(0).getTaskInfo().topActivity.getClassName().contains("UnsecuredWifiNetworkActivity")) {
                                appTasks.get(0).setExcludeFromRecents(true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error("error : " + e);
            }
        }
    }

    public void handleBackgroundLimits() {
        CacheUtilities.handleBackgroundExecutionLimits(this.cacheManager, this.context, this.clientInfo);
    }

    @Override
    public void onWifiCompleted(BroadcastEvent broadcastEvent) {
        // Acts only when all three hold: a CONNECTION_CHANGE event, no background location
        // permission, and a Wi-Fi connection type. In that case the event goes straight to
        // handleEvent instead of being evaluated here.
        if (broadcastEvent.equals(BroadcastEvent.CONNECTION_CHANGE) && !WifiUtils.hasBackgroundLocationPermission(this.context) && this.connectionDetails.connectionType == ConnectionType.WIFI) {
            log.warn("Q: launching securewifiIntentService due to unable to evaluate conn state");
            ((OpenLanriLixService) this).handleEvent(broadcastEvent);
        }
    }

    @Override
    public void initialize() {
        // serviceState is set to 1 on every call. The block below runs only while the
        // SERVICE_MANAGER_STATE_INITIALIZED preference is false. The flag is written first, so the
        // block does not run again even if a later step throws.
        this.serviceState = 1;
        if (!this.prefs.getBoolean(PrefKey.SERVICE_MANAGER_STATE_INITIALIZED)) {
            this.prefs.setBoolean(PrefKey.SERVICE_MANAGER_STATE_INITIALIZED, true);
            // pendingPause starts true only for Wi-Fi. In that case the settings store token is
            // saved as SSID; otherwise SSID is cleared to null.
            this.pendingPause = this.connectionDetails.connectionType == ConnectionType.WIFI;
            if (this.pendingPause) {
                this.prefs.setString(PrefKey.SSID, this.settingsStore.getToken());
            } else {
                this.prefs.setString(PrefKey.SSID, null);
            }
            log.warn("initializeServiceState: isWifiConnectedForSecure=" + this.pendingPause + " SSID=" + this.prefs.getString(PrefKey.SSID));
        }
    }

    @Override
    @SuppressLint({"AnnotateVersionCheck"})
    public boolean canRunWithHotspot() {
        // Hotspot operation is allowed from API 28 upward.
        return Build.VERSION.SDK_INT >= 28;
    }

    @Override
    public ProxyStateObserver getNetworkStatus(Object obj) {
        // A new NetworkStateMonitor is built on each call, so callers should keep the instance
        // rather than expect a shared one.
        return new NetworkStateMonitor(this.context, obj);
    }

    @Override
    public void onBssidChanged(String bssid, String ssid) {
        // The device DAO is closed on every path: after a successful lookup, after an
        // SQLException, and before any other throwable is rethrown. The lookup is flushed first,
        // then finds or creates the access point record.
        LabelledScore labelledScore;
        long accessPointId;
        try {
            ((AbstractSqlDao) this.daoProvider.getDeviceDao()).flush();
            labelledScore = ((NetworkAccessPointDao) this.daoProvider.getDeviceDao()).findOrCreateAccessPoint(bssid, ssid, WifiUtils.getWifiInfoString(this.context));
            ((AbstractSqlDao) this.daoProvider.getDeviceDao()).close();
        } catch (SQLException e) {
            log.error("findOrCreateAccessPoint bssid={}, ssid={}", bssid, ssid, e);
            ((AbstractSqlDao) this.daoProvider.getDeviceDao()).close();
            labelledScore = null;
        } catch (Throwable th) {
            ((AbstractSqlDao) this.daoProvider.getDeviceDao()).close();
            throw th;
        }
        if (labelledScore == null) {
            // A failed lookup stores access point id 0. The preferences below are still written,
            // so 0 marks a BSSID with no record.
            accessPointId = 0;
        } else {
            // The record's rank becomes the stored id. For example, rank 42 saves
            // NETWORK_ACCESS_POINT_ID 42.
            accessPointId = Long.valueOf(labelledScore.rank).longValue();
        }
        this.prefs.setString(PrefKey.BSSID, bssid);
        this.prefs.setLong(PrefKey.NETWORK_ACCESS_POINT_ID, accessPointId);
        log.warn("newBssid bssid={}, ssid={}, networkAccessPointId={}", bssid, ssid, Long.valueOf(accessPointId));
        // Location tracking is flushed only when it is enabled globally, a record was found, and
        // its score is null or exactly 0.0. A scored access point is skipped.
        if (MoboConfigInstance.get().getGlobal().isTrackWifiApLocation() && labelledScore != null) {
            Double d = labelledScore.score;
            if (d == null || d.doubleValue() == 0.0d) {
                this.wifiTracker.flush(Long.valueOf(labelledScore.rank).longValue(), this.daoProvider.getDeviceDao());
            }
        }
    }

    @Override
    public void onServiceStateChanged(int i) {
        // Wraps the new state in a STATE_CHANGE intent under the "state" extra and passes it with
        // the context to a helper.
        f.e.a.d.d.o.r.b.v0(this.context, new Intent("com.velledex.cacheengine.STATE_CHANGE").putExtra("state", i));
    }

    public boolean isLegacyVpnSupported() {
        // Returns true only when the flag is set and the SDK is below 26. From API 26 it is always
        // false.
        return this.legacyVpnEnabled && Build.VERSION.SDK_INT < 26;
    }

    @Override
    public void warnUnsecuredWifi(BroadcastEvent broadcastEvent) {
        // pendingPause is set even when the checks below stop the event, so checkManualMode will
        // defer to the superclass afterward.
        this.pendingPause = true;
        Logger logger = log;
        logger.warn("onWifiConnected: enabled={}, disabledExcessiveRestarts={}", this.prefs.getBoolean(PrefKey.ENABLED), Boolean.valueOf(this.prefs.getBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS)));
        // Nothing further happens unless the service is enabled and has not been disabled for
        // excessive restarts.
        if (this.prefs.getBoolean(PrefKey.ENABLED) && !this.prefs.getBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS)) {
            DataCompressionProxyForwardingConfig dcpConfig = f.e.a.d.d.o.r.b.K(this.compressionState, this.prefs, this.networkPolicy, false);
            boolean canStartVpn = f.e.a.d.d.o.r.b.g(this.context, logger, this.trafficState);
            boolean isEnableForwarding = dcpConfig.isEnableForwarding();
            boolean useSSL = dcpConfig.isUseSSL();
            TunnelType tunnelType = this.clientInfo.getTunnelType();
            logger.warn("isEnableForwarding: {}, useSSL: {}, canStartVpn: {}, serviceType: {}, serviceState: {}, HasVpn: {}", Boolean.valueOf(isEnableForwarding), Boolean.valueOf(useSSL), Boolean.valueOf(canStartVpn), tunnelType, Integer.valueOf(this.serviceState), Boolean.valueOf(this.prefs.getBoolean(PrefKey.HASVPN)));
            // The event is forwarded only when forwarding is on, SSL is used, and either a VPN can
            // start or the tunnel type is PROXY. For example, with forwarding and SSL on, no VPN
            // possible and a PROXY tunnel, the event is still forwarded.
            if (!isEnableForwarding || !useSSL || (!canStartVpn && tunnelType != TunnelType.PROXY)) {
                logger.warn("dcp configuration does not have enable forwarding and does not use SSL.");
            } else {
                ((OpenLanriLixService) this).handleEvent(broadcastEvent);
            }
        }
    }

    @Override
    public void scheduleSimRetry() {
        // Schedules a single RTC alarm (type 1, wall-clock time) that fires command 510 after the
        // configured retry interval from now. If AlarmManager is unavailable, no retry is
        // scheduled.
        SimRestrictionConfig simRestrictionConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService("alarm");
        PendingIntent pendingIntent = f.e.a.d.d.o.r.b.h0(this.context, 0, new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 510), 0);
        if (alarmManager != null) {
            alarmManager.set(1, System.currentTimeMillis() + simRestrictionConfig.getRetryIntervalMillis(), pendingIntent);
        }
    }

    @Override
    public boolean checkManualMode(boolean z, String str) {
        // Without a pending pause, the flag is returned unchanged and the superclass check is
        // skipped.
        return this.pendingPause ? super.checkManualMode(z, str) : z;
    }

    @Override
    public boolean checkSimRestriction() {
        // Unavailable MCC/MNC values count as restricted immediately.
        if (isMccMncUnavailable()) {
            return true;
        }
        SimRestrictionConfig simRestrictionConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
        // Falls back to the superclass unless a restriction is configured, the SDK is 26 or
        // higher, and the READ_PHONE_STATE permission is missing. Only that case reports a
        // restriction here, with empty MCC and MNC strings, and returns true.
        if (simRestrictionConfig == null || !simRestrictionConfig.hasRestriction() || Build.VERSION.SDK_INT < 26 || CacheUtilities.hasReadPhoneStatePermission(this.context)) {
            return super.checkSimRestriction();
        }
        this.simRestrictionListener.notifySimRestricted("", "");
        return true;
    }

    @Override
    public void onResult(Object obj) {
        // After the superclass result, handleUnavailable runs when Wi-Fi is disabled, Wi-Fi is
        // connected, or airplane mode is on. Separately, the captive portal notification is
        // cleared whenever Wi-Fi is not connected.
        super.onResult(obj);
        if (!NetworkUtils.isWifiEnabled2(this.context) || NetworkUtils.isWifiConnected(this.context) || NetworkUtils.isAirplaneModeOn(this.context)) {
            handleUnavailable(this.context);
        }
        if (!NetworkUtils.isWifiConnected(this.context)) {
            ((CaptivePortalNotifier) this.clientInfo.getStore()).clearNotification();
        }
    }

    /**
     * Subclasses decide what happens when onResult finds one of the conditions above.
     */
    public abstract void handleUnavailable(Context context);

    @Override
    public void addCallback(ResultCallback<Boolean> resultCallback) {
        // When Wi-Fi is connected, the callback is answered false synchronously. Otherwise the
        // cellular blocking check decides, possibly later, using this service's socket manager.
        if (!NetworkUtils.isWifiConnected(this.context)) {
            NetworkUtils.checkCellBlocked(this.context, resultCallback, this.socketManagerProvider.getSocketManager());
        } else {
            resultCallback.callback(false);
        }
    }
}
