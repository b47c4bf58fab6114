/*
 * Runs the VPN caching service and an open Wi-Fi suggestion notification on top of
 * SecureWifiService. Lifecycle hooks turn into numeric commands, sent through ServiceManager or
 * ACTION_COMMAND intents. Resume paths may open a VPN permission prompt that is rate-limited by a
 * static timestamp shared by all instances. stop() scans for open networks on a worker thread and
 * posts notification 1988. onError handles intents that carry that notification's extras, either
 * connecting to the chosen network or recording an ignored SSID. onResult clears the prompt
 * throttle and passes network-type changes to DohServiceHolder.
 */
package app.di.component;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.core.app.NotificationCompat;

import app.account.match.ProxyService;
import app.alerts.AlertManager;
import app.alerts.NetworkUtils;
import app.alerts.ServiceStarter;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import f.g.k.cacheentry.AbstractCacheListener;
import app.cache.error.StateException;
import app.cache.error.WrappedException;
import app.cache.forwarding.CaptivePortalCheck;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.DataCompressionListener;
import app.cache.manager.BasePauseService;
import app.cache.manager.ConnectionStateListener;
import app.cache.manager.ManualModeController;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyStateObserver;
import app.cache.manager.ReportSink;
import app.cache.manager.SecureWifiService;
import app.cache.manager.SimRestrictionListener;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import app.di.ProxyController;
import app.di.WifiUtils;
import app.dimens.DrawableIds;
import app.dns.ProtectionStatus;
import app.dns2.DohServiceHolder;
import app.logging.LoggerProvider;
import app.prefs.BroadcastEvent;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ServiceState2;
import app.prefs.TrialManager;
import app.report.events.ReportEventListener;
import app.setup.auth.JsonUtils;
import app.sql.SqlQueryBuilder;
import app.util.FormatHelper;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.OpenWifiDetectionConfig;

import java.util.Arrays;

import org.slf4j.Logger;

public class OpenLanriLixService extends SecureWifiService {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(OpenLanriLixService.class.getSimpleName());
    /**
     * The minimum gap between VPN prompts, read once from the global config when the class loads.
     */
    public static final long DELAY_FOR_VPN_PROMPT_MILLIS = MoboConfigInstance.get().getGlobal().getDelayForShowingVpnPromptMs();
    /**
     * Static, so every instance shares one prompt throttle. The value 0 lets the first prompt
     * through, and onResult resets it to 0.
     */
    public static long lastVpnPromptTime = 0L;

    /**
     * Set by onError when a notification intent with an open SSID arrives while Wi-Fi is not
     * connected. handleOpenWifiCandidates does nothing for 300000 ms (five minutes) afterwards.
     */
    public long lastWifiScan;
    /**
     * The previous multi-network candidate set. A later multi-network scan that shares any SSID
     * with it counts as stale and is not notified.
     */
    public String[] lastOpenSsids = new String[]{};

    /**
     * The last network type and connected state seen by onResult. Both are null until the first
     * networkInfo arrives, so that first one always counts as a change.
     */
    public Integer lastNetworkType;
    public Boolean lastNetworkConnected;

    public OpenLanriLixService(final Context context, final ReportSink reportSink, final PreferencesApi settings, final AgentSettingsStore agentSettings, final ConnectionDetailsManager connectionDetailsManager, final CompressionProxyState proxyCompressionInfo, final NetworkPolicy networkPolicy, final ClientInfo clientInfo, final DaoProvider daoProvider, final SettingsReader reader, final SimRestrictionListener simRestrictionListener, final DataCompressionListener dataCompressionListener, final ResponseHandler responseHandler, final ConnectionStateListener connectionStateListener, final AbstractCacheListener cacheListener, final ConnectionController connectionController, final ProxyController featureController, final ManualModeController manualModeController, final TrialManager trialManager, final ProxyControlBase proxyControlBase, final ProxyService proxyService, final ReportEventListener eventListener, final ProtectionStatus protectionStatus, final AgentSettingsListener agentSettingsListener) {
        super(context, reportSink, settings, agentSettings, connectionDetailsManager, proxyCompressionInfo, networkPolicy, clientInfo, daoProvider, reader, simRestrictionListener, dataCompressionListener, responseHandler, connectionStateListener, cacheListener, connectionController, featureController, manualModeController, trialManager, proxyControlBase, proxyService, eventListener, protectionStatus, agentSettingsListener);
        // The controller passed to super is also kept as wifiFeature, which stop() and onResult
        // query.
        this.wifiFeature = featureController;
    }

    /**
     * Returns true exactly when VpnPermissions.prepareVpn returns null for the manager's
     * connection state. launchVpnPrompt treats that same null as already prepared. A
     * StateException from prepareVpn reaches the caller.
     */
    public static boolean isVpnUnprepared(final Context context, final NetworkStateController manager, final PreferencesApi settings) throws StateException {
        boolean unprepared = false;
        if (VpnPermissions.prepareVpn(context, manager.getConnectionState(), false, false, settings) == null) {
            unprepared = true;
        }
        return unprepared;
    }

    /**
     * When enabled, sends an ACTION_COMMAND intent with command 113 and an int extra of 127 or
     * 114, chosen by xMinuteDeadlineEnabled. When disabled, sends plain command 113 with no extra.
     * pause() uses the disabled form.
     */
    public static void sendEnableVpnCommand(final Context context, final boolean isEnabled, final boolean xMinuteDeadlineEnabled) {
        if (isEnabled) {
            final Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 113).putExtra("int", xMinuteDeadlineEnabled ? 127 : 114);
            FormatHelper.startServiceSafely(context, intent, intent);
            return;
        }
        ServiceManager.sendCommand(context, 113);
    }

    /**
     * Opens the permission activity only if prepareVpn returns an intent, at least
     * DELAY_FOR_VPN_PROMPT_MILLIS has passed since the last prompt, and VPN_USER_CANCELLED is
     * false. For example, with a 60000 ms delay and a prompt at t=100000, a call at t=150000 is
     * skipped and a call at t=170000 passes. A StateException is logged and the method returns
     * without sending anything.
     */
    public static void launchVpnPrompt(final Context context, final Class<?> awakeActivityClass, final PreferencesApi settings, final ServiceState2 serviceState) {
        long currentTimeMillis;
        Intent prepareVpn2;
        boolean shouldLaunchVpnPrompt = false;

        try {
            prepareVpn2 = VpnPermissions.prepareVpn(context, serviceState, false, false, settings);
        } catch (StateException e) {
            LOG.error("error " + e);
            return;
        }
        if (prepareVpn2 != null) {
            currentTimeMillis = System.currentTimeMillis();
            // The timestamp moves forward even when VPN_USER_CANCELLED then blocks the prompt, so
            // the wait restarts for a user who cancelled too.
            if (currentTimeMillis - lastVpnPromptTime > DELAY_FOR_VPN_PROMPT_MILLIS) {
                lastVpnPromptTime = currentTimeMillis;
                shouldLaunchVpnPrompt = true;
            }
            if (shouldLaunchVpnPrompt && !settings.getBoolean(PrefKey.VPN_USER_CANCELLED)) {
                LOG.error("startActivityToEnableVpn: launching VPN prompt activity");
                Intent vpnIntent = new Intent(context, awakeActivityClass);
                // NEW_TASK lets startActivity run from a non-activity context. CLEAR_TOP reuses an
                // existing instance of the target activity.
                vpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                vpnIntent.putExtra("enable_and_close", true);
                vpnIntent.putExtra("force_check_vpn", true);
                // The intent from prepareVpn goes to the activity under vpn_intent, next to the
                // enable_and_close and force_check_vpn flags.
                vpnIntent.putExtra("vpn_intent", prepareVpn2);
                context.startActivity(vpnIntent);
            }
        } else {
            // A null intent never prompts. HASVPN is recorded, and command 114 is sent, the same
            // command resume() sends.
            LOG.error("VPN already prepared, calling VPN_RESUME");
            settings.setBoolean(PrefKey.HASVPN, true);
            ServiceManager.sendCommand(context, 114);
        }
    }

    @Override
    public void handleEvent(BroadcastEvent e) {
        // Only the event's ordinal crosses to SecureWifiIntentService as extraInfo, so the
        // receiver depends on BroadcastEvent's declaration order.
        BasePauseService.log.warn("launchSecureWifiIntentService: " + e);
        Intent startIntent = new Intent(this.context, SecureWifiIntentService.class)
                .putExtra("extraInfo", e.ordinal());
        ServiceStarter.startServiceCompat(this.context, startIntent, cacheManager, clientInfo);
    }

    @Override
    public void onNetworkEvaluated(ProxyStateObserver observer, boolean disableWifiNotification) {
        // The heads-up notification is cancelled first, and the base evaluation runs in either
        // case.
        if (disableWifiNotification) {
            LOG.warn("onSsidChangedAfterPollingNetwork: cancelHeadsUpNotification");
            SecureWifiHeadsUpNotificationBroadcastReceiver.cancelSecureWifiNotification(this.context, false, false, this.settingsStore, accessPointRepo.getWifiReceiver());
        }
        super.onNetworkEvaluated(observer, disableWifiNotification);
    }

    /**
     * Prompts only when a tracker exists with a non-VPN intent, the global config enables resume
     * prompts, and HASVPN is still false. launchVpnPrompt then applies its own throttle and cancel
     * check.
     */
    @Override
    public void onResume() {
        final Context context = this.context;
        final PreferencesApi settings = this.prefs;
        final ClientInfo clientInfo = this.clientInfo;
        final ServiceState2 serviceState = this.trafficState;
        // Check if we were tracking
        if (tracker != null && tracker.hasNonVpnIntent() && MoboConfigInstance.get().getGlobal().isVpnResumePermissionPrompt()) {
            if (!settings.getBoolean(PrefKey.HASVPN)) {
                LOG.warn("Resuming, prompting for VPN");
                launchVpnPrompt(context, clientInfo.getJobClass(), settings, serviceState);
            }
        }
    }

    @Override
    public void pause() {
        sendEnableVpnCommand(this.context, false, false);
    }

    /**
     * Sends the same command 113 as pause(), but through FormatHelper.startServiceSafely and with
     * the given string under the "string" extra.
     */
    @Override
    public void pauseForApp(final String current) {
        final Context appContext = this.context;
        final Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 113).putExtra("string", current);
        FormatHelper.startServiceSafely(appContext, intent, intent);
    }

    @Override
    public void restart(final boolean isEnabled, final boolean xMinuteDeadlineEnabled) {
        sendEnableVpnCommand(this.context, isEnabled, xMinuteDeadlineEnabled);
    }

    /**
     * Always starts the client's service class first. It then either prompts for VPN, when the
     * config asks for that, or sends command 114. Never both directly, though the prompt path
     * sends 114 itself when consent already exists.
     */
    @Override
    public void resume() {
        final boolean shouldPromptVpnPermissionOnResume = MoboConfigInstance.get().getGlobal().getVpn().shouldPromptVpnPermissionOnResume();
        final Context appContext = this.context;
        final PreferencesApi settings = this.prefs;
        final ClientInfo clientInfo = this.clientInfo;
        final ServiceState2 serviceState = this.trafficState;
        // jobClass stays null unless the config flag is set, and that null is what routes to the
        // plain command below.
        final Class<?> jobClass = shouldPromptVpnPermissionOnResume ? clientInfo.getJobClass() : null;
        ServiceStarter.startServiceCompat(appContext, new Intent(appContext, clientInfo.getServiceClass()), cacheManager, clientInfo);
        if (jobClass != null) {
            LOG.warn("resumingCachingImpl prompting for VPN");
            launchVpnPrompt(appContext, jobClass, settings, serviceState);
            return;
        }
        ServiceManager.sendCommand(appContext, 114);
    }

    @Override
    public Class<?> getHandlerClass() {
        return VpnCacheService.class;
    }

    /**
     * Clears the remembered single SSID and its time, so the next single-network scan is not
     * suppressed, and removes notification 1988.
     */
    @Override
    public void handleUnavailable(Context ctx) {
        this.prefs.setLong(PrefKey.BOOST_OPEN_WIFI_NOTIFICATION_TIME, 0L);
        this.prefs.setString(PrefKey.BOOST_OPEN_WIFI_SSID, "");
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1988);
    }

    /**
     * Posts notification 1988 suggesting open networks unless suppressed. It is suppressed within
     * 300000 ms of lastWifiScan. For several SSIDs, it is suppressed when any SSID was in the
     * previous set. For one SSID, it is suppressed when that SSID matches the stored one and the
     * stored notification time is younger than the configured duration. For example, with a
     * previous set {A,B}, a new set {B,C} is stale, while {C,D} replaces it and is notified.
     */
    public void handleOpenWifiCandidates(String[] ssids, Context ctx) {
        if (System.currentTimeMillis() - lastWifiScan < 300000) {
            return;
        }
        if (ssids.length != 1) {
            boolean modifiedSet = true;
            for (String ssid: ssids) {
                if (Arrays.asList(lastOpenSsids).contains(ssid)) {
                    modifiedSet = false;
                    LOG.warn("WIFIBOOSTSCAN: found open candidates: {}", ssid);
                    break;
                }
            }
            // Only a fresh set replaces lastOpenSsids. A stale set leaves the previous one in
            // place for the next comparison.
            if (modifiedSet) {
                lastOpenSsids = ssids;
                LOG.warn("WIFIBOOSTSCAN: open candidates: {}", Arrays.toString(ssids));
            }
            if (!modifiedSet) {
                LOG.warn("WIFIBOOSTSCAN: New candidates are stale");
                return;
            }
        } else if (ssids[0].equals(this.prefs.getString(PrefKey.BOOST_OPEN_WIFI_SSID)) && System.currentTimeMillis() - this.prefs.getLong(PrefKey.BOOST_OPEN_WIFI_NOTIFICATION_TIME) < MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().getNotificationDurationMillis()) {
            LOG.warn("WIFIBOOSTSCAN:  ignoring notification for : {}, notificationDuration: {}", ssids[0], MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().getNotificationDurationMillis());
            return;
        }
        OpenWifiDetectionConfig openWifiDetectionConfig = MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig();
        int icon = DrawableIds.dbltap;
        // Both intents target VpnServiceManager in this package with the cancel action and type
        // 1988. They differ only in their SSID extras, which onError reads to tell a dismissal
        // from a connect request.
        ComponentName serviceName = new ComponentName(ctx, VpnServiceManager.class.getName());
        Intent cancelIntent = new Intent();
        cancelIntent.setPackage(ctx.getPackageName());
        cancelIntent.setComponent(serviceName);
        cancelIntent.setAction("com.velledex.cacheengine.CANCEL_MOBO_HEADSUP_NOTIFICATION");
        cancelIntent.putExtra("com.velledex.cacheengine.EXTRA_HEADS_UP_NOTIFICATION_TYPE", 1988);
        Intent clickIntent = new Intent();
        clickIntent.setPackage(ctx.getPackageName());
        clickIntent.setAction("com.velledex.cacheengine.CANCEL_MOBO_HEADSUP_NOTIFICATION");
        clickIntent.setComponent(serviceName);
        clickIntent.putExtra("com.velledex.cacheengine.EXTRA_HEADS_UP_NOTIFICATION_TYPE", 1988);
        String message1;
        if (ssids.length == 1) {
            String ssidName = ssids[0];
            // The stored SSID and time are what the single-SSID suppression check compares against
            // on later scans.
            this.prefs.setString(PrefKey.BOOST_OPEN_WIFI_SSID, ssidName);
            this.prefs.setLong(PrefKey.BOOST_OPEN_WIFI_NOTIFICATION_TIME, System.currentTimeMillis());
            // The ${SSID} placeholder becomes the name followed by " Wi-Fi" or a period, depending
            // on UIHelper.needsWifiSuffix. For example, "Cafe" becomes "Cafe Wi-Fi" when the
            // suffix is needed and "Cafe." otherwise.
            message1 = openWifiDetectionConfig.getBodySingleSSID().replace("${SSID}", FormatHelper.newStringBuilder(ssidName).append(UIHelper.needsWifiSuffix(ssidName) ? " Wi-Fi" : ".").toString());
            clickIntent.putExtra("com.velledex.cacheengine.EXTRA_OPEN_SSID", ssidName);
            // Only the single-SSID case puts an ignored SSID on the cancel intent. Dismissing a
            // multi-network notification therefore adds nothing to the ignore list.
            cancelIntent.putExtra("com.velledex.cacheengine.EXTRA_IGNORED_SSID", ssidName);
        } else {
            message1 = openWifiDetectionConfig.getBodyMultipleSSID();
            // The multi-network marker replaces a real name, and onError reacts to it by opening
            // the system network picker instead of connecting.
            clickIntent.putExtra("com.velledex.cacheengine.EXTRA_OPEN_SSID", "com.velledex.cacheengine.EXTRA_MUTIPLE_OPEN_SSID");
        }

        PendingIntent cancelAlertIntent = SqlQueryBuilder.createPendingIntent(ctx, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent launchAlertIntent = SqlQueryBuilder.createPendingIntent(ctx, 1, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, null);
        builder.setContentTitle(openWifiDetectionConfig.getTitle());
        builder.setSmallIcon(icon);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setVibrate(new long[0]);
        builder.setContentIntent(launchAlertIntent);
        builder.setOnlyAlertOnce(true);
        builder.setContentText(message1);
        builder.mActions.clear();
        builder.addAction(DrawableIds.ic_action_clear, openWifiDetectionConfig.getCancel(), cancelAlertIntent);
        builder.addAction(DrawableIds.ic_action_vpn_key, openWifiDetectionConfig.getConfirm(), launchAlertIntent);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message1);
        builder.setStyle(style);
        // The same id 1988 is used by every cancel in this class, so each post replaces the
        // previous suggestion.
        notifyManager.notify(1988, builder.build());
    }

    /**
     * Scans on a new thread only when wifiFeature asks for open-network notices and airplane mode
     * is off. Connected Wi-Fi or a captive portal cancels notification 1988. Otherwise, no open
     * SSIDs clears state through handleUnavailable, a lone SSID that the store reports pending is
     * skipped, and anything else goes to handleOpenWifiCandidates. Any exception in the thread
     * ends the scan without logging.
     */
    @Override
    public void stop() {
        if (this.wifiFeature.shouldNotifyOpenWifi()) {
            if (!NetworkUtils.isAirplaneModeOn(this.context)) {
                final Context context = this.context;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean connected = NetworkUtils.isWifiConnected(context);
                            boolean captive = CaptivePortalCheck.isCaptive();
                            if (!connected && !captive) {
                                if (context != null) {
                                    String[] ssids = WifiUtils.getOpenWifiSsids(((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getScanResults());
                                    if (ssids.length < 1) {
                                        handleUnavailable(context);
                                    } else if (ssids.length != 1 || !settingsStore.isPending(ssids[0])) {
                                        handleOpenWifiCandidates(ssids, context);
                                    } else {
                                        LOG.warn("WIFIBOOSTSCAN: Ignoring ssid: {}", ssids[0]);
                                    }
                                }
                            } else {
                                LOG.warn("WIFISCAN: Connected {} or behind captive portal {}, reset notification", Boolean.valueOf(connected), Boolean.valueOf(captive));
                                ((NotificationManager) context.getSystemService("notification")).cancel(1988);
                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void refresh() {
        ServiceManager.sendCommand(this.context, 112);
    }

    /**
     * Returns the negation of isSafeDnsReady, or false when getting or querying the holder throws
     * WrappedException.
     */
    @Override
    public boolean isTrusted() {
        try {
            return !DohServiceHolder.getInstance().isSafeDnsReady();
        } catch (WrappedException e) {
            return false;
        }
    }

    /**
     * Clears VPN_USER_CANCELLED and the prompt timestamp, so the next launchVpnPrompt is neither
     * throttled nor blocked. It then runs the base handling and sends command 124 unless blocking,
     * isLanriLixEnabled or isSafeWebEnabled is on. If value is an Intent carrying networkInfo, a
     * change in type or connected state is logged, stored and passed to DohServiceHolder, and a
     * WrappedException from that call is ignored.
     */
    @Override
    public void onResult(final Object value) {
        this.prefs.setBoolean(PrefKey.VPN_USER_CANCELLED, false);
        lastVpnPromptTime = 0L;
        super.onResult(value);
        ConnectionType connectionType = super.connectionDetails.connectionType;
        // When the current connection reports secure, an intent with the cancel-heads-up action is
        // built and passed on together with the context.
        if (compressionState.getCurrentConnectionInfo().isSecure()) {
            final Intent intent = new Intent();
            intent.setAction("com.velledex.cacheengine.CANCEL_MOBO_HEADSUP_NOTIFICATION");
            f.e.a.d.d.o.r.b.v0(this.context, intent);
        }
        final boolean byPass = this.wifiFeature.isBlockingActive() || JsonUtils.isLanriLixEnabled(prefs) || JsonUtils.isSafeWebEnabled(prefs);
        if (byPass) {
            if (LOG.isDebugEnabled()) {
                // The networkInfo lookup here exists only for the debug log line and runs only
                // when debug logging is on.
                final NetworkInfo networkInfo = value != null && value instanceof Intent ? (NetworkInfo) ((Intent) value).getParcelableExtra("networkInfo") : null;
                LOG.debug("Skipping VPN_RESET_HANDLERS, networkInfo: {}", networkInfo);
            }
        } else {
            ServiceManager.sendCommand(this.context, 124);
        }
        if (value != null && value instanceof Intent) {
            final NetworkInfo networkInfo = (NetworkInfo) ((Intent) value).getParcelableExtra("networkInfo");
            if (networkInfo != null) {
                // Null fields count as a change. For example, WIFI connected followed by WIFI
                // disconnected is forwarded, while a repeat of WIFI connected is not.
                if (this.lastNetworkType == null || this.lastNetworkConnected == null || !this.lastNetworkType.equals(networkInfo.getType()) || !this.lastNetworkConnected.equals(networkInfo.isConnected())) {
                    LOG.warn("lastNetworkType was {} now {} lastNetworkConnectedState was {} now {}", this.lastNetworkType, networkInfo.getType(), this.lastNetworkConnected, networkInfo.isConnected());
                    this.lastNetworkType = networkInfo.getType();
                    this.lastNetworkConnected = networkInfo.isConnected();
                    try {
                        DohServiceHolder.getInstance().onConnectionChange(NetworkUtils.toConnectionType(networkInfo.getType()), networkInfo.isConnected());
                    } catch (WrappedException e) {
                    }
                }
            }
        }
    }

    /**
     * Type 1988 intents come from the open-network notification, and both of their paths end in
     * handleUnavailable. Other intents cancel notification 1987 and may enable the service.
     */
    @Override
    public void onError(final Object error) {
        final Intent errorIntent = (Intent) error;
        if (errorIntent.getIntExtra("com.velledex.cacheengine.EXTRA_HEADS_UP_NOTIFICATION_TYPE", 0) == 1988) {
            // The click intent always carries EXTRA_OPEN_SSID and the cancel intent never does.
            // This branch is therefore taken for a dismissal, or for a click while Wi-Fi is
            // already connected.
            if (errorIntent.getStringExtra("com.velledex.cacheengine.EXTRA_OPEN_SSID") == null || NetworkUtils.isWifiConnected(this.context)) {
                if (errorIntent.getStringExtra("com.velledex.cacheengine.EXTRA_IGNORED_SSID") != null) {
                    String name = errorIntent.getStringExtra("com.velledex.cacheengine.EXTRA_IGNORED_SSID");
                    LOG.warn("WIFIBOOSTSCAN: adding {} to ignore list", name);
                    this.settingsStore.setToken(errorIntent.getStringExtra("com.velledex.cacheengine.EXTRA_IGNORED_SSID"));
                }
            } else {
                // Stamping lastWifiScan makes handleOpenWifiCandidates ignore calls for the next
                // 300000 ms.
                this.lastWifiScan = System.currentTimeMillis();
                if (!NetworkUtils.isWifiEnabled2(this.context)) {
                    try {
                        // A failure to turn Wi-Fi on is only logged, and the connect attempt below
                        // continues.
                        NetworkUtils.enableWifi(this.context, false);
                        LOG.warn("WIFIBOOSTSCAN: enabling wifi");
                    } catch (Exception e) {
                        LOG.warn("Unable to enable wifi");
                    }
                }
                // The multi-network marker opens the system Wi-Fi picker. NEW_TASK lets it start
                // from a non-activity context.
                if (errorIntent.getStringExtra("com.velledex.cacheengine.EXTRA_OPEN_SSID").equals("com.velledex.cacheengine.EXTRA_MUTIPLE_OPEN_SSID")) {
                    LOG.warn("WIFIBOOSTSCAN: multiple open ssids detected");
                    Intent i = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(i);
                } else {
                    String body = MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().getConnectConfirmation();
                    String openWifiSsidName = errorIntent.getStringExtra("com.velledex.cacheengine.EXTRA_OPEN_SSID");
                    String toastText = body.replace("${SSID}", FormatHelper.newStringBuilder(openWifiSsidName).append(UIHelper.needsWifiSuffix(openWifiSsidName) ? " Wi-Fi" : ".").toString());
                    Context context = this.context;
                    String ssid = errorIntent.getStringExtra("com.velledex.cacheengine.EXTRA_OPEN_SSID");
                    PreferencesApi preferences = this.prefs;
                    ClientInfo clientInfo = this.clientInfo;
                    if (!NetworkUtils.isWifiConnected(context)) {
                        new AlertManager(context, prefs, clientInfo);
                        AlertManager.showToast(context, toastText, 1);
                        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        int netId = -1;
                        // Saved configurations store the SSID wrapped in double quotes, so the
                        // name is quoted before comparing. Every match is enabled and reconnected,
                        // and netId keeps the last match.
                        for (WifiConfiguration i2 : wm.getConfiguredNetworks()) {
                            if (i2.SSID != null && i2.SSID.equals("\"" + ssid + "\"")) {
                                netId = i2.networkId;
                                wm.enableNetwork(netId, true);
                                wm.reconnect();
                            }
                        }
                        // With no saved entry, a new open network is added using key management
                        // index 0 (KeyMgmt.NONE). addNetwork returns -1 on failure, which is only
                        // logged.
                        if (netId == -1) {
                            WifiConfiguration wifiConfig = new WifiConfiguration();
                            wifiConfig.SSID = FormatHelper.concat("\"", ssid, "\"");
                            wifiConfig.allowedKeyManagement.set(0);
                            int netId2 = wm.addNetwork(wifiConfig);
                            if (netId2 > -1) {
                                WifiUtils.log.warn("WIFIBOOSTSCAN: SSID: {} added to network as: {}", ssid, Integer.valueOf(netId2));
                                wm.enableNetwork(netId2, true);
                                wm.reconnect();
                            } else {
                                WifiUtils.log.warn("WIFIBOOSTSCAN: Failed to add to network");
                            }
                        }
                    }
                }
            }
            // On every type 1988 path, the stored SSID and time are cleared and notification 1988
            // is removed.
            handleUnavailable(this.context);
            return;
        }
        ((NotificationManager) this.context.getSystemService("notification")).cancel(1987);
        // ENABLED always ends up true. It is written when it was false, and rewritten when HASVPN
        // is already set.
        boolean shouldEnable = errorIntent.getBooleanExtra("extra_launch_activity", false);
        if (shouldEnable) {
            boolean hasVpn = this.prefs.getBoolean(PrefKey.HASVPN);
            if (!this.prefs.getBoolean(PrefKey.ENABLED) || hasVpn) {
                this.prefs.setBoolean(PrefKey.ENABLED, true);
            }
            if (!hasVpn) {
                // Without HASVPN, the broadcast class's activity opens in a cleared new task with
                // enable_and_close set.
                Intent serviceIntent = new Intent(this.context, this.clientInfo.getBroadcastClass());
                serviceIntent.putExtra("enable_and_close", true);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.context.startActivity(serviceIntent);
            }
        }
    }

    /**
     * Starts the client's service class before sending command 111, the same start-then-command
     * order resume() uses.
     */
    @Override
    public void disconnect() {
        final Context appContext = this.context;
        final ClientInfo clientInfo = this.clientInfo;
        ServiceStarter.startServiceCompat(appContext, new Intent(appContext, clientInfo.getServiceClass()), cacheManager, clientInfo);
        ServiceManager.sendCommand(appContext, 111);
    }

}
