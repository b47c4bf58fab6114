/*
 * Prepares a low-importance notification builder on the "Services" channel, with a tap action that
 * opens the app and a body text. The text comes from the static textFormatter when one is set;
 * otherwise the localized background-running string is resolved through the proxy manager. Any
 * Throwable on that path falls back to a fixed sentence naming the app. Posting the returned
 * builder is left to the caller.
 */
package app.alerts;

import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.ProxyControlBase;
import app.logging.LoggerProvider;
import app.prefs.PreferencesApi;
import app.prefs.Transform;

import org.slf4j.Logger;

public class ForegroundNotifications {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ForegroundNotifications.class.getSimpleName());
    /**
     * When set, this replaces the localized-string path entirely. It receives the configured
     * foreground text, or null when that text is null or empty.
     */
    public static Transform<String,String> textFormatter;

    public static NotificationCompat.Builder buildForegroundNotification(Context context, int icon, PreferencesApi prefs, ProxyControlBase proxyManager) {
        // Channel id and name are both "Services" with low importance; the remaining arguments
        // pass to AlertManager unchanged.
        NotificationCompat.Builder builder = AlertManager.createNotificationBuilder(context, "Services", "Services", NotificationManager.IMPORTANCE_LOW, "2233", -1);
        PackageManager pkg = context.getPackageManager();
        String pkgName = context.getPackageName();
        builder.setSmallIcon(icon);

        Intent launchIntent = pkg.getLaunchIntentForPackage(pkgName);

        // Without a launch intent, the notification has no tap action and only a warning is
        // logged.
        if (launchIntent != null) {
            builder.setContentIntent(f.e.a.d.d.o.r.b.g0(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }
        else {
            logger.warn("Can't set launch intent for package {}", pkgName);
        }

        String key = LocalizedTextConfig.CustomizableStrings.notificationRunningBackground.name();
        final String text = MoboConfigInstance.get().getGlobal().getForegroundNotificationText();
        String foregroundNotificationText;

        try {
            if (textFormatter != null) {
                if (text != null && !text.isEmpty()) {
                    foregroundNotificationText = textFormatter.func(text);
                } else {
                    foregroundNotificationText = textFormatter.func(null);
                }
            }
            else {
                foregroundNotificationText = proxyManager.resolveValue(LocalizedTextConfig.get(key));
            }
        }
        catch(Throwable ex) {
            foregroundNotificationText = String.format("%s mobile data services enabled.", CacheUtilities.getApplicationName(context));
        }

        builder.setContentText(foregroundNotificationText);
        // BigTextStyle lets a long body expand instead of being cut to one line.
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setColor(-8542021);
        return builder;
    }
}
