/*
 * Posts a high-priority notification about the current Wi‑Fi network and handles the broadcasts
 * that its taps, buttons and swipe-away send back. showSecureWifiHeadsUp builds three intents
 * under one shared action string, each carrying a list of SecureWifiAction values, the SSID and
 * the connection subtype as extras. It posts the notification under id 2231 and then registers the
 * wifi receiver for connectivity changes. onReceive replays each action in the list against the
 * session store or analytics, then calls cancelSecureWifiNotification, which unregisters the
 * receiver and removes notification 2231. A connectivity broadcast also cancels the notification
 * once the connection is no longer Wi‑Fi, and the static lastSsid and lastSecured suppress
 * reposting the same prompt.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import f.e.a.d.d.o.r.b;
import app.alerts.AlertManager;
import app.prefs.BroadcastEvent;
import app.prefs.ConnectionTypeInfo;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ServiceProvider;
import app.dimens.DrawableIds;
import f.g.q.client.ClientInfo;
import app.cache.usage.AgentSettingsStore;
import f.g.setup.listener.LicenseListener;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SecureWifiHeadsUpNotificationBroadcastReceiver extends BaseSecureWifiHeadsUpNotificationBroadcastReceiver {

    /**
     * SSID of the last prompt posted; together with lastSecured it lets showSecureWifiHeadsUp skip
     * a repeat while notification 2231 is still showing.
     */
    public static String lastSsid = "";
    /**
     * Secure flag of the last prompt posted, so the same SSID is prompted again when its secure
     * state flips.
     */
    public static boolean lastSecured = false;

    /**
     * The injected fields are filled by injectHeadsUpReceiver at the start of onReceive, so they
     * are unset until then; the static methods take their dependencies as parameters instead.
     */
    @Inject
    public AgentSettingsStore sessionManager;
    @Inject
    public PreferencesApi settingsStore;
    @Inject
    public NetworkStateController notificationHelper;
    @Inject
    public ClientInfo activityClassProvider;

    @Inject
    public LicenseListener analyticsTracker;

    @Inject
    public ServiceProvider receiverProvider;

    @Inject
    public ConnectionDetailsManager networkStateController;

    @Inject
    public CompressionProxyState connectionInfoProvider;

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(SecureWifiHeadsUpNotificationBroadcastReceiver.class.getSimpleName());

    /**
     * Tears down the prompt: it stops connectivity delivery to wifiReceiver, removes notification
     * 2231, and optionally closes system dialogs and clears the stored key for the current token
     * before broadcasting the listener-cancel action.
     */
    public static void cancelSecureWifiNotification(Context context, boolean clearNotification, boolean isAddSecurity,
                                                    AgentSettingsStore sessionManager,
                                                    BroadcastReceiver wifiReceiver) {
        // The receiver is unregistered first, so a later connectivity change does not reach
        // onReceive for a prompt that is already gone.
        CacheUtilities.safeUnregisterReceiver(context, wifiReceiver);
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id that showSecureWifiHeadsUp passes to notify, so this removes exactly that
        // prompt.
        notificationManager.cancel(2231);

        // True from the notification-action path and false from the connectivity path, so losing
        // Wi‑Fi does not collapse the user's open system dialogs.
        if (clearNotification) {
            Intent closeDialogIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeDialogIntent);
        }

        // Only set when the action list held TRACK_ADDSECURITY; the key cleared is the one for the
        // current token, not the SSID sent in the intent.
        if(isAddSecurity) {
            sessionManager.clearKey(sessionManager.getToken());
        }

        Intent cancelListener = new Intent("com.melvinor.WifiSessionListenerIntentService.CANCEL_LISTENER");
        context.sendBroadcast(cancelListener);
    }

    /**
     * Injects dependencies, then branches on the action: notification callbacks replay their
     * action list and cancel the prompt, and connectivity changes cancel it when Wi‑Fi is gone.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(context.getApplicationContext()).getComponent()).injectHeadsUpReceiver(this);

        final String action = intent.getAction();
        logger.warn("onReceive: {}", action);

        // Matches the action string that all three intents built in showSecureWifiHeadsUp use,
        // compared without regard to case.
        if (action.equalsIgnoreCase("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION")) {

            boolean isAddSecurity = false;
            // The extra is the ArrayList that showSecureWifiHeadsUp put in the intent; if it is
            // absent the loop is skipped, but the notification is still cancelled below.
            ArrayList<SecureWifiAction> actions = (ArrayList<SecureWifiAction>) intent.getSerializableExtra("heads_up_notification_intent_extra_action");
            if (actions != null) {
                for (SecureWifiAction action1 : actions) {
                    logger.warn("action: {}", action1);
                    logger.warn("performAction: " + action1.toString());

                    boolean isServiceVerified = false;
                    // Read on every pass although it is the same for the whole list; each action
                    // acts on this SSID and subtype.
                    final String ssid = intent.getStringExtra("heads_up_notification_intent_extra_ssid");
                    String securityType = intent.getStringExtra("heads_up_notification_intent_extra_connection_subtype");

                    // A null subtype becomes the empty string, so no exception occurs; for example
                    // "SECURED" gives true, while null or "OPEN" gives false.
                    isServiceVerified = (securityType == null ? "" : securityType).equals("SECURED");

                    // Cases follow the declaration order of SecureWifiAction
                    switch (action1.ordinal()) {
                        case 0:
                            //For new session ssid after secured
                            logger.warn("LAUNCH_VPN - new Secured Session SSID={}", ssid);
                            sessionManager.removeKey(ssid);
                            notificationHelper.shouldHandle(BroadcastEvent.SERVICE_CHANGE);
                            break;
                        case 1:
                            // The stored flag is true here and in the next case, and false two
                            // cases down.
                            sessionManager.putValue(ssid, securityType, true);
                            Class cls = activityClassProvider.getEventClass();
                            Intent i = null;
                            // Compared by class identity: SubscriptionsActivity gets its own
                            // factory intent, and any other class gets a plain intent tagged with
                            // the analytics flow name.
                            if (cls == SubscriptionsActivity.class) {
                                i = SubscriptionsActivity.createIntent(context, "subscribe", false);
                            } else {
                                i = new Intent(context, cls);
                                i.putExtra("analytics_flow_tag", "secured_headsup");
                            }

                            // NEW_TASK is required to start an activity from a receiver's
                            // non-activity context; SINGLE_TOP reuses the activity if it is
                            // already on top.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(i);
                            break;
                        case 2:
                            sessionManager.putValue(ssid, securityType, true);
                            break;
                        case 3:
                            sessionManager.putValue(ssid, securityType, false);
                            break;
                        case 4:
                            // The third argument comes from the store's own retry count, where the
                            // next case passes the fixed value 1.
                            sessionManager.getIntValue(ssid, securityType, sessionManager.getRetryCount());
                            break;
                        case 5:
                            sessionManager.getIntValue(intent.getStringExtra("heads_up_notification_intent_extra_ssid"),
                                    securityType,
                                    1);
                            break;
                        case 6:
                            analyticsTracker.onLicenseUpdated("secured_headsup", "02 - Secured WiFi notif - Add Security", null, -1L);
                            break;
                        case 7:
                            analyticsTracker.onLicenseUpdated("secured_headsup", "02 - Secured WiFi notif - Decline", null, -1L);
                            break;
                        case 8:
                            // Passes the configured proceed-without count for this SSID and
                            // subtype, then logs the ignore event.
                            sessionManager.getIntValue(intent.getStringExtra("heads_up_notification_intent_extra_ssid"),
                                    securityType, MoboConfigInstance.get().getGlobal().getNotifications().getAddSecuritySecureNetworkProceedWithoutTimes());
                            analyticsTracker.onLicenseUpdated("secured_headsup", "02 - Secured WiFi notif - Ignore", null, -1L);
                            break;
                        default:
                            break;
                    }

                    // Checked after the switch and independent of it, so the flag is set even
                    // though TRACK_ADDSECURITY may fall into a case above.
                    if (action1.equals(SecureWifiAction.TRACK_ADDSECURITY)) {
                        isAddSecurity = true;
                    }
                }
            }
            logger.warn("is PENDING_ACTION.TRACK_ADDSECURITY: {} cancelHeadsUpNotification", isAddSecurity);
            // Runs once after the whole list, with dialog closing on, so every button, tap or
            // swipe removes the prompt.
            cancelSecureWifiNotification(context, true, isAddSecurity, sessionManager, receiverProvider.getWifiReceiver());

        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            // Called before reading the connection info, so the info read on the next line
            // reflects this change.
            networkStateController.onConnectionChange(false);
            ConnectionTypeInfo info = connectionInfoProvider.getCurrentConnectionInfo();
            logger.warn("onReceive: connectionType={} isSecured={}", info.connectionType, info.isSecure());
            // Only a Wi‑Fi connection keeps the prompt; for example a switch to mobile data
            // cancels it without closing dialogs or clearing a key.
            if (info.connectionType != ConnectionType.WIFI) {
                logger.warn("wifi disconnected cancelheadsupnotification");
                cancelSecureWifiNotification(context, false, false, sessionManager, receiverProvider.getWifiReceiver());
            }
        } else {
            logger.error("received unknown action: " + action);
        }
    }


    /**
     * Builds and posts notification 2231 for the current network unless the same prompt is already
     * showing, then registers wifiReceiver so connectivity changes reach onReceive.
     */
    public static void showSecureWifiHeadsUp(final Context context,
                                             ArrayList<SecureWifiAction> addSecurityActions,
                                             ArrayList<SecureWifiAction> proceedWithoutActions,
                                             AgentSettingsStore sessionStore, String openWifiSubType,
                                             boolean isSecure, LicenseListener analyticsTracker,
                                             BroadcastReceiver wifiReceiver, ProxyControlBase proxyControl, Intent intent) {

        // The stored token serves as the SSID; when it is empty, the localized unknown-Wi‑Fi text
        // is shown and sent in the extras instead.
        String ssid = sessionStore.getToken();
        if (ssid.isEmpty()) {
            ssid = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unknownWifi.name());
        }
        // Example: a prompt already posted for "Cafe" with isSecure false and still active makes a
        // second identical call return here, while the same SSID with isSecure true reposts it.
        if (lastSsid.equals(ssid) && lastSecured == isSecure && AlertManager.isNotificationActive(context, 2231)) {
            logger.warn("Add security already prompted: ssid {}", ssid);
            return;
        } else {
            lastSsid = ssid;
            lastSecured = isSecure;
            logger.info("Add security prompt: Current ssid {}", ssid);
        }

        // Recorded before the notification is built, with the fixed value 1 for this SSID and
        // subtype.
        sessionStore.getIntValue(ssid, openWifiSubType, 1);

        //Callback notification intent for add security
        final Intent addSecurityIntent = new Intent();
        addSecurityIntent.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
        // Appended to the caller's list itself, so onReceive sees the caller's actions followed by
        // this marker, which turns on key clearing in the cancel step.
        addSecurityActions.add(SecureWifiAction.TRACK_ADDSECURITY);
        addSecurityIntent.putExtra("heads_up_notification_intent_extra_action", addSecurityActions);
        addSecurityIntent.putExtra("heads_up_notification_intent_extra_ssid", ssid);
        addSecurityIntent.putExtra("heads_up_notification_intent_extra_connection_subtype", openWifiSubType);
        // Limiting the intent to this app's package keeps other apps from receiving these
        // callbacks.
        addSecurityIntent.setPackage(context.getPackageName());

        //Callback notification intent for proceed without
        final Intent proceedWithoutIntent = new Intent();
        proceedWithoutIntent.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
        // The proceed-without path gets its own marker on the caller's list, which onReceive does
        // not test.
        proceedWithoutActions.add(SecureWifiAction.TRACK_PROCEEDWITHOUT);
        proceedWithoutIntent.putExtra("heads_up_notification_intent_extra_action", proceedWithoutActions);
        proceedWithoutIntent.putExtra("heads_up_notification_intent_extra_ssid", ssid);
        proceedWithoutIntent.putExtra("heads_up_notification_intent_extra_connection_subtype", openWifiSubType);
        proceedWithoutIntent.setPackage(context.getPackageName());

        //Callback for dismissing the notification totally
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        final Intent ignoreIntent = new Intent();
        ignoreIntent.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
        // A fresh list holding only TRACK_IGNORE, so a swipe-away runs just the ignore handling.
        ArrayList<SecureWifiAction> deleteIntentActions = new ArrayList<>();
        deleteIntentActions.add(SecureWifiAction.TRACK_IGNORE);
        ignoreIntent.putExtra("heads_up_notification_intent_extra_action", deleteIntentActions);
        ignoreIntent.putExtra("heads_up_notification_intent_extra_ssid", ssid);
        ignoreIntent.putExtra("heads_up_notification_intent_extra_connection_subtype", openWifiSubType);
        ignoreIntent.setPackage(context.getPackageName());

        int resourceNotificationIconId = DrawableIds.ic_notification_swf;
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        FeatureUIConfig.BaseFeatureUIConfig secureWifiConfig = config.getFeatureUI().getSecureWifiFeatureUI();

        NotificationCompat.Builder notificationBuilder = AlertManager.getDefaultNotificationBuilder(context);
        // The feature title set here is replaced below, and only when isSecure is true or a
        // full-screen intent is given.
        notificationBuilder.setContentTitle(secureWifiConfig.getFeatureTitle())
                .setContentText(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tapToProtectWifi.name()), ssid))
                .setContentIntent(b.h0(context, 5, addSecurityIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        // Flushing out heads up notification for any dismiss
        // A swipe-away delivers TRACK_IGNORE through the same action string, so onReceive cancels
        // the notification, unregisters the receiver and records the ignore.
        notificationBuilder.setDeleteIntent(b.h0(context, 2, ignoreIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notificationBuilder.setSmallIcon(resourceNotificationIconId);
        notificationBuilder.setAutoCancel(true);
        // Maximum priority with default sound lets the notification appear as a heads-up; the
        // empty vibrate pattern adds no vibration.
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setVibrate(new long[0]);
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

        //Setting smallIconActions and Expanded Mode
        notificationBuilder.addAction(DrawableIds.ic_action_clear, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.skip.name()),
                b.h0(context, 0, proceedWithoutIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notificationBuilder.addAction(DrawableIds.ic_action_vpn_key, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.addSecurity.name()),
                b.h0(context, 1, addSecurityIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The expanded view repeats the same formatted text as the collapsed content text.
        bigTextStyle.bigText(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tapToProtectWifi.name()), ssid));
        notificationBuilder.setStyle(bigTextStyle);

        //Set the branding color on the notification icon outside night mode
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (mode != Configuration.UI_MODE_NIGHT_YES) {
            notificationBuilder.setColor(Color.parseColor(config.getBrandingConfig().getNotificationIconColorHex()));
        }

        // Secure networks log the secured event and use the app name as title; unsecured ones
        // change only when intent is non-null, and otherwise keep the feature title and log
        // nothing.
        if(isSecure) {
            analyticsTracker.onLicenseUpdated("secured_headsup", "01 - Secured WiFi notif", null, -1l);
            notificationBuilder.setContentTitle(proxyControl.getAppName());
        } else {
            if(intent != null) {
                analyticsTracker.onLicenseUpdated("secured_headsup", "01 - Unsecured WiFi notif", null, -1l);
                notificationBuilder.setContentTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unsecuredWifi.name()));
                // The caller's intent is attached as a full-screen intent only on this unsecured
                // path.
                notificationBuilder.setFullScreenIntent(b.g0(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT), true);
            }
        }
        logger.warn("Launching heads up: ssid={}", ssid);
        final Notification notification = notificationBuilder.build();

        // A null tag with id 2231 replaces any earlier prompt, which is why the dedupe check and
        // the cancel step use this id.
        notificationManager.notify(null, 2231, notification);

        // Registration comes after posting, so the connectivity branch of onReceive can remove the
        // prompt once Wi‑Fi drops; if registration fails, it is only logged and the prompt stays.
        if (CacheUtilities.registerForConnectivityAction(context, wifiReceiver)) {
            logger.warn("Registered SecureWifiHeadsUpNotificationBroadcastReceiver");
        } else {
            logger.error("Failed to register SecureWifiHeadsUpNotificationBroadcastReceiver");
        }
    }
}
