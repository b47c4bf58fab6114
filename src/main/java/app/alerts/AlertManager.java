package app.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Toasts, error dialogs and notification builders for the whole app. Toasts are posted to the
 * main thread, so any thread may show one.
 */
public final class AlertManager {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(AlertManager.class.getSimpleName());
    public static final Logger LOGGER = LOG;

    /** The channel of the app's ordinary notifications. */
    public static final String DEFAULT_CHANNEL_ID = "default";

    private AlertManager() {
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        new Handler(Looper.getMainLooper()).post(new ToastTask(context, text, duration));
    }

    /**
     * Shows an error dialog with one button; with closeOnTap, that button also finishes the
     * activity.
     */
    public static AlertDialog showErrorDialogWithResId(final Activity activity, String title, String message, int buttonResId, final boolean closeOnTap) {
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
