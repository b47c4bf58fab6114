/*
 * Publishes an app identity as an Android Intent. publish uses the given string as the Intent
 * action and attaches the domain, app and package name plus a reason of 0 as extras. It then
 * passes the Intent and the context to b.v0 and logs a warning.
 */
package app.identity;

import android.content.Context;
import android.content.Intent;

import app.logging.LoggerProvider;
import f.g.m.v4.blocked.NotificationPublisher;
import f.e.a.d.d.o.r.b;

import org.slf4j.Logger;

/**
 * Sends notifications as broadcast intents.
 */
public class NotificationSender implements NotificationPublisher {

    public static final Logger logger;

    public final Context context;

    static {
        LoggerProvider provider = LoggerProvider.INSTANCE;
        String simpleName = NotificationSender.class.getSimpleName();
        // The logger is named by the simple class name, NotificationSender.
        logger = provider.loggerFactory.getLogger(simpleName);
    }

    /**
     * @param context The app's context which is used to send the notification intent.
     */
    public NotificationSender(Context context) {
        this.context = context;
    }

    @Override
    public void publish(String intent, AppIdentity appIdentity) {
        Intent notificationIntent = new Intent(intent);
        // A null appIdentity fails here with a NullPointerException before anything is sent.
        notificationIntent.putExtra("notification_reason", 0)
                .putExtra("domain", appIdentity.domain)
                .putExtra("app", appIdentity.appName)
                .putExtra("package", appIdentity.packageName);

        b.v0(context, notificationIntent);
        // Logged only after b.v0 returns, so if that call throws, no log line is written.
        logger.warn("Sent notification to " + intent + " notification=" + appIdentity.toString());
    }
}
