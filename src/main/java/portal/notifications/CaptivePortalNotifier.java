/*
 * Builds PendingIntents that carry numbered commands to the configured service class, and cancels
 * the captive portal notification. The notified flag records whether that notification is treated
 * as showing.
 */
package portal.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.logging.LoggerProvider;
import app.device.marker.Marker;

import com.velledex.cacheengine.manager.ServiceManager;

import org.slf4j.Logger;

public class CaptivePortalNotifier implements Marker {
    /**
     * clearNotification cancels only this ID, so the portal notification has to be posted under
     * the same ID for clearing to remove it.
     */
    private static final int PORTAL_NOTIFICATION_ID = 1989;
    public static Logger log;
    public final Context context;
    public final Class<? extends ServiceManager> serviceClass;

    public boolean notified;

    static {
        log = LoggerProvider.INSTANCE.loggerFactory.getLogger(CaptivePortalNotifier.class.getSimpleName());
    }

    public CaptivePortalNotifier(Context ctx,
                                 Class<? extends ServiceManager> serviceClass) {
        context = ctx;
        this.serviceClass = serviceClass;
    }

    public final PendingIntent buildCommandIntent(int command, int pending) {
        // The intent is addressed explicitly by component and package to serviceClass, and the
        // command number travels in the "command" extra. pending and FLAG_CANCEL_CURRENT are
        // passed on unchanged to the call that returns the PendingIntent.
        Intent firstIntent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .setComponent(new ComponentName(this.context, serviceClass.getName()))
                .setPackage(context.getPackageName())
                .putExtra("command", command);
        return f.e.a.d.d.o.r.b.h0(this.context, pending,
                firstIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * 清除任何打开的门户通知
     */
    public void clearNotification() {
        log.warn("CP: clearing notification");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(PORTAL_NOTIFICATION_ID);
        // Reset after cancelling so the flag matches the cleared state.
        notified = false;
    }
}
