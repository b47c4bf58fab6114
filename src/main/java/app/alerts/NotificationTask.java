/*
 * Posts a notification from fixed fields: the tag as title, body text, icon, extra flags, an
 * optional default sound and a tap intent. When no tap intent is supplied, it builds one that
 * opens the app's launch activity. Outside night mode, the notification is tinted with the brand
 * color from global config. The id passed to notify is the one NotificationCancelTask needs to
 * remove it later.
 */
package app.alerts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigInstance;

public final class NotificationTask implements Runnable {
    public final Context context;
    public final int id;
    public final String tag;
    public final String text;
    public final int icon;
    public final int flags;
    public final boolean sound;
    public final PendingIntent contentIntent;

    public NotificationTask(Context context, int id, String tag, String text, int icon, int flags, boolean sound, PendingIntent contentIntent) {
        this.context = context;
        this.id = id;
        this.tag = tag;
        this.text = text;
        this.icon = icon;
        this.flags = flags;
        this.sound = sound;
        this.contentIntent = contentIntent;
    }

    @Override
    public void run() {
        Context context = this.context;
        int id = this.id;
        String tag = this.tag;
        String text = this.text;
        int icon = this.icon;
        int flags = this.flags;
        boolean sound = this.sound;
        PendingIntent contentIntent = this.contentIntent;

        // The fallback intent uses the notification id as its request code.
        if (contentIntent == null) {
            PackageManager pkg = context.getPackageManager();
            String pkgName = context.getPackageName();
            Intent launchIntent = pkg.getLaunchIntentForPackage(pkgName);
            PendingIntent intent = PendingIntent.getActivity(context, id, launchIntent, f.e.a.d.d.o.r.b.P() | 0x10000000);
            contentIntent = intent;
        }

        NotificationCompat.Builder builder = AlertManager.getDefaultNotificationBuilder(context);
        builder.setContentTitle(tag);
        builder.setSmallIcon(icon);
        builder.setPriority(1);
        builder.setContentIntent(contentIntent);

        // Null or empty text leaves the body unset. Text longer than 40 characters, for example a
        // 41-character message, gets BigTextStyle so it can expand.
        if (text != null && text.length() > 0) {
            builder.setContentText(text);
            if (text.length() > 40) {
                builder.setStyle(new NotificationCompat.BigTextStyle());
            }
        }

        if (sound) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        BrandingConfig config = MoboConfigInstance.get().getGlobal().getBrandingConfig();

        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (mode != Configuration.UI_MODE_NIGHT_YES) {
            // Outside night mode, tint the notification with the brand color
            int color = android.graphics.Color.parseColor(config.getNotificationIconColorHex());
            builder.setColor(color);
        }

        Notification notification = builder.build();
        // OR-ing keeps the flags the builder already set and adds the caller's, such as
        // Notification.FLAG_ONGOING_EVENT.
        notification.flags |= flags;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        }
        else {
            AlertManager.LOG.error("Unable to notify id {}: {} / {}", id, tag, text);
        }
    }
}
