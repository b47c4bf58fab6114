/*
 * Posts notifications delivered by broadcast and passes the boot-completed broadcast on to the
 * injected TrialEventListener. Each delivery injects dependencies first and then dispatches on the
 * action: the notification action reads an id and a Notification from the extras and shows it, and
 * BOOT_COMPLETED calls onTrialChanged.
 */
package com.velledex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.prefs.TrialEventListener;
import app.logging.LoggerProvider;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;

import javax.inject.Inject;

import org.slf4j.Logger;

public class NotificationPublisher extends BroadcastReceiver {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(NotificationPublisher.class.getName());

    @Inject
    public TrialEventListener bootHandler;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injection runs on every broadcast, so bootHandler is set before either branch uses it.
        AppSubcomponent app = (AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(context.getApplicationContext()).getComponent();
        app.injectNotificationPublisher(this);
        String action = intent.getAction();
        logger.warn("Survey: NotificationPublisher received action: {}",action);
        if ("com.velledex.notificationAction".equals(action)) {
            Bundle extras = intent.getExtras();
            int id = extras.getInt("notification_id");
            Notification notification = extras.getParcelable("notification");
            // Auto-cancel makes a tap on the notification dismiss it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            //ids 201..250 replace the notification with the previous id
            if(200 < id && id <= 250){
                // Example: id 205 cancels 204 before posting, while id 200 or 251 cancels nothing.
                logger.warn("Survey: notificationPublisher cancelling: {}", id-1);
                nm.cancel(id-1);
            }
            logger.warn("Survey: notificationpublisher received broadcast: time: {} id: {}, notification: {}", System.currentTimeMillis()
                    , id, notification);
            // Posting with an id that is already shown updates that notification in place.
            nm.notify(id, notification);

        } else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            bootHandler.onTrialChanged();
        }
    }
}
