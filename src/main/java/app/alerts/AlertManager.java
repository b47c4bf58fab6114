package app.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.manager.DevModeOverlay;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.ProxyControlBase;
import app.drawables.DrawableIds;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import f.g.q.client.ClientInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The app's UI helper: notifications, toasts, the developer overlays and the %%...%%
 * placeholders, as ProxyControlBase. Its statics (toasts, error dialogs, notification builders)
 * serve the whole app. Toasts, notifications and overlays are posted to the main thread, so any
 * thread may use them.
 */
public class AlertManager extends ProxyControlBase {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(AlertManager.class.getSimpleName());
    public static final Logger LOGGER = LOG;

    /** The channel of the app's ordinary notifications. */
    public static final String DEFAULT_CHANNEL_ID = "default";

    /** The request code under which a screen asks for the overlay permission. */
    public static final int OVERLAY_PERMISSION_REQUEST = 456;

    public final Context context;
    public final PreferencesApi preferences;
    public final ClientInfo clientInfo;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Ids of the notifications posted through this helper and not yet cancelled. */
    public final Set<Integer> postedIds = new HashSet<Integer>();
    public volatile int state;
    public DevModeOverlay primaryOverlay;
    public DevModeOverlay secondaryOverlay;
    public String secondaryText;
    public boolean overlayPermissionRequested;

    public AlertManager(Context context, PreferencesApi preferences, ClientInfo clientInfo) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = preferences;
        this.clientInfo = clientInfo;
    }

    // ---- ProxyControlBase: state and texts

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String getAppName() {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label == null ? null : label.toString();
    }

    /** Replaces every %%...%% placeholder that buildPlaceholders knows; null stays null. */
    @Override
    public String resolveValue(String nestedValue) {
        if (nestedValue == null || nestedValue.indexOf("%%") < 0) {
            return nestedValue;
        }
        String result = nestedValue;
        for (Map.Entry<String, String> entry : buildPlaceholders().entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /** True while the device is interactive (its screen on), so the user can see what is shown. */
    @Override
    public boolean isReady() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power == null || power.isInteractive();
    }

    @Override
    public void onEvent(Object response) {
        LOG.debug("UI event: {}", response);
    }

    /** Sends the restart command, with the reason, to the VPN service. */
    @Override
    public void restart(String reason) {
        ServiceManager.sendStringCommand(context, reason);
    }

    // ---- notifications

    /** Posts notification id; p1: removed when tapped, p2: with the default sound. */
    @Override
    public void startSession(int id, String title, String text, boolean p1, boolean p2) {
        post(id, title, text, DrawableIds.ic_notify_silhouette, p1 ? Notification.FLAG_AUTO_CANCEL : 0, p2, null);
    }

    /** As startSession, with the small icon named by the drawable name iconName. */
    @Override
    public void startSessionWithLabel(int id, String title, String text, boolean p1, boolean p2, String iconName) {
        int icon = iconName == null ? 0 : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        post(id, title, text, icon != 0 ? icon : DrawableIds.ic_notify_silhouette, p1 ? Notification.FLAG_AUTO_CANCEL : 0, p2, null);
    }

    /**
     * As startSession; with p3 false a repost under the same id does not alert again; a url opens
     * in the browser when the notification is tapped (else the app opens).
     */
    @Override
    public void startSessionWithOptions(int id, String title, String text, boolean p1, boolean p2, boolean p3, String url) {
        int flags = (p1 ? Notification.FLAG_AUTO_CANCEL : 0) | (p3 ? 0 : Notification.FLAG_ONLY_ALERT_ONCE);
        PendingIntent target = null;
        if (url != null && url.length() > 0) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            target = PendingIntent.getActivity(context, id, view, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        post(id, title, text, DrawableIds.ic_notify_silhouette, flags, p2, target);
    }

    /**
     * Posts notification id with the icon (the app's own where it isn't a resource), the
     * notification flags OR-ed on, and the default sound if asked.
     */
    @Override
    public void startTask(int id, String title, String text, int icon, int flags, boolean sound) {
        post(id, title, text, isResource(icon) ? icon : DrawableIds.ic_notify_silhouette, flags, sound, null);
    }

    /** 11: protection is off (tap to turn it back on in the app); 20: the device is unprotected. */
    @Override
    public void showNotification(int id) {
        if (id == 11) {
            post(id, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnDisabledTitle.name()),
                    resolveValue(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnReenableText.name())),
                    DrawableIds.ic_notify_silhouette, Notification.FLAG_AUTO_CANCEL, false, null);
        } else if (id == 20) {
            post(id, resolveValue(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifUnprotectedTitle.name())),
                    null, DrawableIds.ic_status_disabled, Notification.FLAG_AUTO_CANCEL, true, null);
        } else {
            LOG.warn("No notification defined for id {}", id);
        }
    }

    @Override
    public void cancelNotification(int id) {
        synchronized (postedIds) {
            postedIds.remove(id);
        }
        mainHandler.post(new NotificationCancelTask(context, id));
    }

    @Override
    public void setNotification(int id) {
        cancelNotification(id);
    }

    /** Cancels every notification posted through this helper. */
    @Override
    public void cancelOperation() {
        Integer[] ids;
        synchronized (postedIds) {
            ids = postedIds.toArray(new Integer[0]);
        }
        for (Integer id : ids) {
            cancelNotification(id);
        }
    }

    public void post(int id, String title, String text, int icon, int flags, boolean sound, PendingIntent target) {
        synchronized (postedIds) {
            postedIds.add(id);
        }
        mainHandler.post(new NotificationTask(context, id, title, text, icon, flags, sound, target));
    }

    public boolean isResource(int id) {
        if (id == 0) {
            return false;
        }
        try {
            context.getResources().getResourceName(id);
            return true;
        } catch (android.content.res.Resources.NotFoundException e) {
            return false;
        }
    }

    // ---- toasts and dialogs

    @Override
    public void showToast(CharSequence text, int duration) {
        showToast(context, text, duration);
    }

    @Override
    public void showDeveloperNotice(Activity activity) {
        showToast(activity, "Developer mode is on", Toast.LENGTH_SHORT);
    }

    /**
     * The upgrade prompt (title, message, the negative and positive labels; the positive one opens
     * the app store): a dialog over other apps where the app may draw one, else a notification.
     */
    @Override
    public void reportResult(Object providerConfig, final String title, final String message, final String negative, final String positive) {
        final String appStore = MoboConfigInstance.get().getGlobal().getExternalLinks().getAppStore();
        if (!canDrawOverlays()) {
            startSessionWithOptions(445, title, message, true, true, true, appStore);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(negative, null)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                if (appStore != null && appStore.length() > 0) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appStore)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            }
                        })
                        .create();
                dialog.getWindow().setType(overlayType());
                dialog.show();
            }
        });
    }

    // ---- overlays: the status lines (primary) and the bandwidth text (secondary), for developers

    public boolean canDrawOverlays() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static int overlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    public boolean wantsPrimaryOverlay() {
        return preferences.isDeveloperMode();
    }

    public boolean wantsSecondaryOverlay() {
        return preferences.getBoolean(PrefKey.SHOW_BANDWIDTH_OVERLAY);
    }

    /** Where an overlay is wanted but not allowed, asks once from this screen for the permission. */
    @Override
    public void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || overlayPermissionRequested
                || Settings.canDrawOverlays(activity) || !(wantsPrimaryOverlay() || wantsSecondaryOverlay())) {
            return;
        }
        overlayPermissionRequested = true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
    }

    @Override
    public void showPrimaryOverlay() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (primaryOverlay == null && wantsPrimaryOverlay() && canDrawOverlays()) {
                    primaryOverlay = new DevModeOverlay(context, windowManager(), 0, 0, Gravity.BOTTOM | Gravity.LEFT);
                    refresh();
                }
            }
        });
    }

    @Override
    public void hidePrimaryOverlay() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (primaryOverlay != null) {
                    windowManager().removeView(primaryOverlay);
                    primaryOverlay = null;
                }
            }
        });
    }

    @Override
    public void showSecondaryOverlay() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (secondaryOverlay == null && wantsSecondaryOverlay() && canDrawOverlays()) {
                    secondaryOverlay = new DevModeOverlay(context, windowManager(), 0, 0, Gravity.TOP | Gravity.RIGHT);
                    refresh();
                }
            }
        });
    }

    @Override
    public void hideSecondaryOverlay() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (secondaryOverlay != null) {
                    windowManager().removeView(secondaryOverlay);
                    secondaryOverlay = null;
                }
            }
        });
    }

    /** True while the status overlay is shown. */
    @Override
    public boolean isRunning() {
        return primaryOverlay != null;
    }

    /** Sets line index of the status overlay (null removes it). */
    @Override
    public void showMessage(final int index, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (primaryOverlay != null) {
                    primaryOverlay.setFragment(index, text);
                    refresh();
                }
            }
        });
    }

    /** Sets the bandwidth overlay's text. */
    @Override
    public void setTarget(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                secondaryText = text;
                refresh();
            }
        });
    }

    /** Redraws the overlays' texts; call on the main thread. */
    @Override
    public void refresh() {
        if (primaryOverlay != null) {
            StringBuilder lines = new StringBuilder();
            synchronized (primaryOverlay.fragments) {
                for (String line : new java.util.TreeMap<Integer, String>(primaryOverlay.fragments).values()) {
                    if (lines.length() > 0) {
                        lines.append('\n');
                    }
                    lines.append(line);
                }
            }
            primaryOverlay.setText(lines.toString());
        }
        if (secondaryOverlay != null && secondaryText != null) {
            secondaryOverlay.setText(secondaryText);
        }
    }

    /** Empties the overlays' texts. */
    @Override
    public void clearProxy() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (primaryOverlay != null) {
                    synchronized (primaryOverlay.fragments) {
                        primaryOverlay.fragments.clear();
                    }
                }
                secondaryText = "";
                refresh();
            }
        });
    }

    /** Hides the overlays and shows again those that the settings still want. */
    @Override
    public void resetProxy() {
        hidePrimaryOverlay();
        hideSecondaryOverlay();
        showPrimaryOverlay();
        showSecondaryOverlay();
    }

    public WindowManager windowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    // ---- statics for the whole app

    public static void showToast(Context context, CharSequence text, int duration) {
        new Handler(Looper.getMainLooper()).post(new ToastTask(context, text, duration));
    }

    /**
     * Shows an error dialog with one button; with closeOnTap, that button also finishes the
     * activity. Called off the UI thread, it shows the dialog there and returns null.
     */
    public static AlertDialog showErrorDialogWithResId(final Activity activity, final String title, final String message, final int buttonResId, final boolean closeOnTap) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // From a background task (the support request's sending): shown on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialogWithResId(activity, title, message, buttonResId, closeOnTap);
                }
            });
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (closeOnTap) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    public static AlertDialog showAlert(Activity activity, String title, String message, int buttonResId, boolean closeOnTap) {
        return showErrorDialogWithResId(activity, title, message, buttonResId, closeOnTap);
    }

    /** Shows a dialog with two buttons, both handed to the listener. */
    public static AlertDialog buildErrorDialog(Activity activity, String title, String message, String positiveLabel, String negativeLabel, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveLabel, listener)
                .setNegativeButton(negativeLabel, listener)
                .show();
    }

    /** A builder on the default channel. */
    public static NotificationCompat.Builder getDefaultNotificationBuilder(Context context) {
        return createNotificationBuilder(context, "Notifications", "Notifications", NotificationManager.IMPORTANCE_DEFAULT, DEFAULT_CHANNEL_ID, -1);
    }

    /**
     * A builder on the given channel, which is created first where the platform has channels.
     * A color other than -1 is set on the notification.
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String channelName, String description, int importance, String channelId, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(description);
                manager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        if (color != -1) {
            builder.setColor(color);
        }
        return builder;
    }

    /** True when the app shows a notification with this id. */
    public static boolean isNotificationActive(Context context, int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return false;
        }
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == id) {
                return true;
            }
        }
        return false;
    }
}
