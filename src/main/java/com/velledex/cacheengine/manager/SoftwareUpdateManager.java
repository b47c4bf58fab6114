/*
 * Keeps a repeating alarm for the update-check action alive and reacts to boot, package
 * replacement, connectivity, service-state and update-notification broadcasts. Every broadcast
 * first injects dependencies and calls ensureScheduled. That call finds an existing alarm by
 * requesting its pending intent with FLAG_NO_CREATE, and reschedules only when the stored interval
 * differs from the computed one. The alarm action launches the update check service when due,
 * starts scheduler tasks and may rerun the captive portal check. Connectivity events can mark DCP
 * unchecked and retest. The invoke and dismiss actions close the loop with the notification posted
 * by the update check service.
 */
package com.velledex.cacheengine.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.alerts.ServiceStarter;
import app.prefs.FeatureType;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ServiceState2;
import app.logging.LoggerProvider;
import app.core.engine.BaseComponent;
import app.di.AppContextHolder;
import app.cache.manager.LoggingSingleton;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyDiscoveryTarget;
import app.cache.manager.ProxyStateListener;
import app.cache.manager.ServiceController;
import app.cache.forwarding.DataCompressionListener;
import app.cache.forwarding.ProxyResolver;
import app.setup.auth.JsonUtils;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import f.e.a.d.d.o.r.b;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * This gets a broadcast message when there is an update event of an installed .apk
 * Or when the auto update alarm manager goes off.
 */
public class SoftwareUpdateManager extends BroadcastReceiver {
    public static final Logger logger =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(SoftwareUpdateManager.class.getSimpleName());
    /**
     * Type and state of the last non-VPN CONNECTED or DISCONNECTED event, held on this instance.
     * They stay null until the first such event it receives, and only events delivered to the same
     * object are compared.
     */
    public Integer lastNetworkType; // used for network change
    public NetworkInfo.State lastNetworkState; // used for network state change

    @Inject
    public PreferencesApi settings;
    @Inject
    public NetworkPolicy prefs;
    @Inject
    public DaoProvider configHelper;
    @Inject
    public ProxyDiscoveryTarget sessionHelper;
    @Inject
    public ProxyResolver dcpState;
    @Inject
    public DataCompressionListener dcpMonitor;
    @Inject
    public ServiceController updateScheduler;
    @Inject
    public ClientInfo appConfig;
    @Inject
    public ProxyStateListener portalHelper;
    @Inject
    public NetworkStateController proxyState;

    public final void startCaptivePortalCheck(
            Context context,
            String reason
    ) {
        // A portal check runs only when the SECUREWIFI feature is enabled; otherwise the request
        // from any caller is dropped without logging.
        boolean isSecureWifiEnabled = JsonUtils.isFeatureEnabled(settings, FeatureType.SECUREWIFI);
        if (isSecureWifiEnabled) {
            CaptivePortalCheckTaskService.launchCaptivePortalCheck(context, portalHelper, appConfig, reason);
        }
    }

    /**
     * RTC does not wake the device, and the first firing is one interval from now. The interval is
     * saved so that ensureScheduled can later detect that the computed value changed.
     */
    public final void scheduleUpdateCheck(AlarmManager alarmMgr, PendingIntent schedIntent) {
        long interval = getCheckInterval();
        logger.warn("Scheduling SoftwareUpdateManager, interval=" + interval);
        alarmMgr.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + interval, interval, schedIntent);
        settings.setLong(PrefKey.SOFTWAREUPDATEMGR_INTERVAL, interval);
    }

    /**
     * Enables or disables DCP state polling.
     */
    public final void setDcpPollingEnabled(boolean enabled) {
        settings.setBoolean(PrefKey.DCP_POLLING_ENABLED, enabled);
    }

    /**
     * Request code 99 and the package-scoped check action identify the alarm's pending intent;
     * ensureScheduled depends on building an equal intent to find the existing one.
     */
    public final PendingIntent buildCheckIntent(Context context, int flags) {
        return b.h0(context, 99,
                new Intent("com.velledex.cacheengine.SOFTWAREUPDATECHECK")
                        .setPackage(context.getPackageName()),
                flags
        );
    }

    /**
     * While the proxy state is anything but STOPPED, the shorter of the expired-update interval
     * and the DCP accessibility test interval is used. Example: 3600000 and 900000 ms give 900000.
     * When stopped, the disabled-check interval is used instead.
     */
    public final long getCheckInterval() {
        GlobalConfig gc = MoboConfigInstance.get().getGlobal();
        boolean active = !ServiceState2.STOPPED.equals(proxyState.getConnectionState());
        if (active) {
            return Math.min(gc.getExpiredUpdateCheckIntervalMillis(),
                    gc.getDcpForwarding().getAccessibilityTestIntervalMS()
            );
        } else {
            return gc.getDisabledSoftwareUpdateCheckIntervalMillis();
        }
    }

    public final void resetUpdateState() {
        updateScheduler.startUpdateTask();
    }

    public final void launchUpdateCheckIfDue(Context context) {
        // When isSoftwareUpdateCheckTime reports that no check is due, this alarm firing passes
        // without starting the service.
        boolean shouldLaunch = LoggingSingleton.INSTANCE.isSoftwareUpdateCheckTime(settings);
        if (shouldLaunch) {
            logger.warn("launching SoftwareUpdateCheckIntentService");
            Intent updateService = new Intent(context, SoftwareUpdateCheckIntentService.class);
            ServiceStarter.startServiceCompat(context, updateService, portalHelper, appConfig);
        }
    }

    public final void clearRetestState() {
        updateScheduler.startReportTask();
    }

    public final void resumeDcpPolling() {
        updateScheduler.startStatusCheck();
    }

    /**
     * Schedules a regular check for software updates, as well
     * as checks for DCP enablement/disablement, etc.
     * @param context Context to use to retrieve the alarm service.
     */
    public final void ensureScheduled(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int flags = b.P() | PendingIntent.FLAG_NO_CREATE;
        PendingIntent schedIntent = buildCheckIntent(context, flags);
        if (schedIntent != null) {  // i.e., flags = FLAG_NO_CREATE, returns null if existing alarm does not exist
            logger.debug("SoftwareUpdateManager already scheduled, skipping");
            // With an alarm already present, only a change in the computed interval, such as the
            // proxy moving between STOPPED and running, cancels it and reschedules with the same
            // pending intent.
            if (settings.getLong(PrefKey.SOFTWAREUPDATEMGR_INTERVAL)
                    != getCheckInterval()) {
                // The interval has changed, re-set the alarm...
                logger.warn("Cancelling previous SoftwareUpdateManager schedule");
                alarmMgr.cancel(schedIntent);
                scheduleUpdateCheck(alarmMgr, schedIntent);
            }
        } else {
            // This first-time setup turns DCP polling off, starts a portal check, sets the alarm,
            // and initialises logging and all scheduler tasks. It runs again for any broadcast
            // that arrives when no matching pending intent exists.
            flags = b.P();
            schedIntent = buildCheckIntent(context, flags);
            setDcpPollingEnabled(false);
            startCaptivePortalCheck(context, "SUM init");
            scheduleUpdateCheck(alarmMgr, schedIntent);
            LoggingSingleton.INSTANCE.initialize(settings);
            updateScheduler.startAllTasks();
        }
    }

    /**
     * Handles scheduling, update check, connectivity and update notification broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("Action=" + action);
        BaseComponent injector = (BaseComponent) AppContextHolder.INSTANCE
                .getComponentContext(context.getApplicationContext())
                .getComponent();
        injector.injectSoftwareUpdateManager(this);
        // This runs for every action, so any broadcast recreates a missing alarm. The extra calls
        // for boot and package replacement then find the alarm present and only compare intervals.
        ensureScheduled(context);

        if (Intent.ACTION_BOOT_COMPLETED .equals(action)) {
            ensureScheduled(context);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED .equals(action)) {
            // After this app's package is replaced, the installed version is marked supported
            // again.
            settings.setBoolean(PrefKey.IS_SUPPORTED_VERSION, true);
            ensureScheduled(context);
        } else if ("com.velledex.cacheengine.SOFTWAREUPDATECHECK" .equals(action)) {
            logger.info("softwareUpdatecheck received");
            launchUpdateCheckIfDue(context);
            resetUpdateState();
            clearRetestState();
            // && binds tighter than ||, so a retest runs when DCP is neither checked nor running,
            // or whenever DCP polling is enabled.
            boolean isRetest = !dcpState.checked.get() && !dcpState.dcpCheckRunning.get()
                    || settings.getBoolean(PrefKey.DCP_POLLING_ENABLED);
            if (isRetest) {
                startCaptivePortalCheck(context, "SUM DCP polling");
            }
            resumeDcpPolling();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
        	WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action) ||
        	WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action) ||
        	WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {

            logger.debug("action: " + action);
            boolean isNetworkConnected = false;
            boolean retestConnectivity = false;
            try {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // If this extra is absent, the logging call below throws, the catch turns that
                    // into an early return, and the event is dropped.
                    NetworkInfo networkInfo = intent.getParcelableExtra(
                            ConnectivityManager.EXTRA_NETWORK_INFO);
                    logger.info("SUP action: network={}/{} subtype={} state={}",
                            networkInfo.getType(),
                            networkInfo.getTypeName(),
                            networkInfo.getSubtypeName(),
                            networkInfo.getState());
                    // VPN events and transitional states such as CONNECTING are skipped for
                    // tracking and leave isNetworkConnected false.
                    boolean isInterestingType = networkInfo.getType() != ConnectivityManager.TYPE_VPN;
                    boolean isInterestingState = networkInfo.getState() == NetworkInfo.State.CONNECTED
                            || networkInfo.getState() == NetworkInfo.State.DISCONNECTED;
                    if (isInterestingType && isInterestingState) {
                        // Retest only when both the network type and the state differ from the last event.
                        retestConnectivity = lastNetworkType != null
                                && lastNetworkType != networkInfo.getType()
                                && lastNetworkState != networkInfo.getState();


                        // These are stored after the comparison so the next event is compared with
                        // this one. Example: last WIFI/CONNECTED and now MOBILE/CONNECTED gives no
                        // retest because the states match, while MOBILE/DISCONNECTED would retest.
                        lastNetworkType = networkInfo.getType();
                        lastNetworkState = networkInfo.getState();
                        isNetworkConnected = networkInfo.isConnected();
                    }
                } else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())) {
                    isNetworkConnected = intent.getBooleanExtra(
                            WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                    logger.info("SUP action: wifi supplicant connection change: isConnected={}",
                            isNetworkConnected);
                } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    logger.info("SUP action: wifi supplicant state change: {}", state);
                    // Supplicant COMPLETED or DISCONNECTED always triggers a DCP retest, with none
                    // of the change tracking used for connectivity events.
                    if (state == SupplicantState.COMPLETED || state == SupplicantState.DISCONNECTED) {
                        retestConnectivity = true;
                    }
                } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                    // A present Wi-Fi state is only logged and ends handling with no retest or
                    // update check; a missing state falls through with both flags false.
                    if (state != -1) {
                        String stateVal = state == WifiManager.WIFI_STATE_ENABLED ? "enabled"
                                : state == WifiManager.WIFI_STATE_DISABLED ? "disabled"
                                : "other";
                        logger.info("SUP action: wifi state={} {}", state, stateVal);
                        return;
                    }
                } else {
                    logger.error("SUP action: Unexpected connectivity event: {}",
                            intent.getAction());
                    return;
                }
            } catch (Exception e) {
                logger.error("SUP action: Unexpected error", e);
                return;
            }

            // A retest clears the DCP checked status before starting the portal check, and the
            // check itself still depends on SECUREWIFI being enabled.
            if (retestConnectivity) {
                logger.warn("Retesting DCP");
                dcpState.setDcpStatusUnchecked();
                startCaptivePortalCheck(context, "SUM connchange");
            }

            // A connection starts the update task and launches the check if it is due; unlike the
            // alarm path, it does not start the report or status tasks.
            if (isNetworkConnected) {
                launchUpdateCheckIfDue(context);
                resetUpdateState();
            }
        } else if ("com.velledex.cacheengine.STATE_CHANGE".equals(action)) {
            try {
                // A state of 4 starts a portal check. A missing extras bundle or a state that is
                // null or not an Integer throws here, and the event is ignored.
                int state = (Integer) intent.getExtras().get("state");
                if (state == 4) {
                    startCaptivePortalCheck(context, "service started");
                }
            } catch (Exception e11) {
                logger.warn("Error processing state change, ignoring");
            }
        } else if ("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE" .equals(action)) {
            // An explicit service intent carries the invoke extra, so the service installs instead
            // of checking.
            Intent intent2 = new Intent(context, SoftwareUpdateCheckIntentService.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE", true);
            intent2.putExtras(bundle);
            ServiceStarter.startServiceCompat(context, intent2, portalHelper, appConfig);
        } else if ("com.velledex.cacheengine.DISMISS_UPGRADE_NOTIFICATION_INTENT" .equals(action)) {
            // Each dismissal adds one, moving the count toward maxNotificationShowTimes in the
            // update check service.
            int code = settings.getInt(PrefKey.UPDATE_NOTIFICATION_DISMISS_TIMES);
            settings.setInt(PrefKey.UPDATE_NOTIFICATION_DISMISS_TIMES, ++code);
        }
    }
}
