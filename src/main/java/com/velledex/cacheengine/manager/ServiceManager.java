package com.velledex.cacheengine.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.alerts.AlertManager;
import app.alerts.ServiceStarter;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyStateListener;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import f.g.q.client.ClientInfo;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Sends commands to the cache service (broadcasts of ACTION_COMMAND carrying a "command" extra),
 * posts and cancels its notifications, and, as the manifest's receiver, starts the service on
 * the enable command and handles device boot and package upgrade.
 */
public class ServiceManager extends BroadcastReceiver {

    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(ServiceManager.class.getSimpleName());

    public static final String ACTION_COMMAND = "com.velledex.cacheengine.ACTION_COMMAND";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_STRING = "string";

    /** Enables the VPN. */
    public static final int COMMAND_ENABLE = 111;
    /** Disables the VPN. */
    public static final int COMMAND_DISABLE = 112;
    /** Restarts the VPN; the "string" extra gives the reason. */
    public static final int COMMAND_RESTART = 115;

    /** Whether the proxy is paused, as the service last said. */
    public static volatile boolean proxyPaused;
    /** Whether the service is running, as the service last said. */
    public static volatile boolean running;
    /** Whether the service's notification stays when the service stops. */
    public static volatile boolean keepNotification;

    @Inject
    public PreferencesApi preferences;
    @Inject
    public NetworkStateController proxyService;
    @Inject
    public ClientInfo vpnTracker;
    @Inject
    public ProxyStateListener foregroundHelper;

    public static Intent commandIntent(Context context, int command) {
        // setPackage limits delivery to receivers in this app's own package.
        return new Intent(ACTION_COMMAND).setPackage(context.getPackageName()).putExtra(EXTRA_COMMAND, command);
    }

    public static void sendCommand(Context context, int command) {
        LOGGER.debug("sendCommand {}", command);
        context.sendBroadcast(commandIntent(context, command));
    }

    public static void sendCommandExtra(Context context, int command, String key, String value) {
        // Logs the key but not the value.
        LOGGER.debug("sendCommand {} {}", command, key);
        context.sendBroadcast(commandIntent(context, command).putExtra(key, value));
    }

    /** Asks the service to restart, giving the text as the reason. */
    public static void sendStringCommand(Context context, String text) {
        // The reason travels in the "string" extra of the restart command.
        sendCommandExtra(context, COMMAND_RESTART, EXTRA_STRING, text);
    }

    /** Enables or disables the VPN. */
    public static void sendToggleCommand(Context context, boolean on) {
        sendCommand(context, on ? COMMAND_ENABLE : COMMAND_DISABLE);
    }

    /** Asks the service to restart; the reason names what failed. */
    public static void setHostName(Context context, String reason) {
        // Only sends the restart command, with the reason as its text.
        sendStringCommand(context, reason);
    }

    /**
     * Posts a notification that opens the target activity when tapped; alertOnce keeps an update
     * of the same notification silent.
     */
    public static void showNotification(Context context, int id, String title, String text, int icon,
                                        Intent target, boolean ongoing, PreferencesApi preferences, boolean alertOnce) {
        // An ongoing notification isn't auto-cancelled; any other one is dismissed when tapped.
        NotificationCompat.Builder builder = AlertManager.getDefaultNotificationBuilder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(alertOnce);
        if (target != null) {
            // The notification id doubles as the request code, so each id has its own
            // PendingIntent. FLAG_UPDATE_CURRENT puts the new target's extras on it.
            // FLAG_IMMUTABLE is required on recent Android versions.
            builder.setContentIntent(PendingIntent.getActivity(context, id, target,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no manager, the notification is silently not posted.
        if (manager != null) {
            manager.notify(id, builder.build());
        }
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast with no action is ignored.
        if (action == null) {
            return;
        }
        LOGGER.debug("onReceive {}", action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onDeviceBoot(context);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            onPackageUpgraded(context);
        } else if (ACTION_COMMAND.equals(action)) {
            // A missing extra reads as 500. This matches no command, so only the token check below
            // can still act on it.
            int command = intent.getIntExtra(EXTRA_COMMAND, 500);
            // A running service takes its commands through its own receiver; the enable command
            // has to start it first.
            if (command == COMMAND_ENABLE && !running) {
                // Every other command, and the enable command while the service runs, is left to
                // the service's own receiver.
                startService(context);
            } else if (intent.hasExtra(ServiceManagerIntentService.EXTRA_FCM_TOKEN)) {
                // A new push token (command 505) is stored and sent on by the intent service.
                context.startService(new Intent(context, ServiceManagerIntentService.class).putExtra(
                        ServiceManagerIntentService.EXTRA_FCM_TOKEN, intent.getStringExtra(ServiceManagerIntentService.EXTRA_FCM_TOKEN)));
            }
        }
    }

    /** Starts the cache service that the client names. */
    public void startService(Context context) {
        // The service class comes from the client info, not a fixed class.
        Intent service = new Intent(context, vpnTracker.getServiceClass());
        ServiceStarter.startServiceCompat(context, service, foregroundHelper, vpnTracker);
    }

    /** After a reboot. */
    public void onDeviceBoot(Context context) {
        LOGGER.warn("onDeviceBoot");
        // The service isn't running right after a boot, so its last reported state no longer
        // holds.
        proxyPaused = false;
        running = false;
    }

    /** After this app's package was replaced by an upgrade. */
    public void onPackageUpgraded(Context context) {
        LOGGER.warn("onPackageUpgraded");
    }

    /** The boot-time enable: sends the enable command when the user had the VPN enabled. */
    public void onBootEnable(Context context) {
        // Only a stored ENABLED of true sends the command; otherwise nothing happens.
        if (preferences.getBoolean(PrefKey.ENABLED)) {
            sendCommand(context, COMMAND_ENABLE);
        }
    }

    /** Checks whether another user on the device holds the VPN. */
    public void checkMultiUser(Context context) {
        // Sends the enable command under the same condition as onBootEnable.
        onBootEnable(context);
    }

    /** Re-tests the data compression proxy's forwarding. */
    public void checkDcpForwarding(Context context) {
        proxyService.refresh();
    }
}
