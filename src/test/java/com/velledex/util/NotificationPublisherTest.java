package com.velledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alerts.AlertManager;

/**
 * The manifest's notification publisher: a scheduled notification broadcast is shown, auto
 * cancelling, and in the 201..250 series it replaces the previous one.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {

    @Test
    public void scheduledNotificationIsShownAndReplacesThePreviousOfItsSeries() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sent to the app's package so the manifest's publisher receives it; idling the main
        // looper delivers it.
        app.sendBroadcast(publish(app, 201, "Day 1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Day 1", shadowOf(shadowOf(notifications).getNotification(201)).getContentTitle());

        app.sendBroadcast(publish(app, 202, "Day 2"));
        shadowOf(Looper.getMainLooper()).idle();
        // 201 and 202 are in the 201..250 series, so showing 202 removes 201.
        assertNull(shadowOf(notifications).getNotification(201));
        Notification shown = shadowOf(notifications).getNotification(202);
        assertEquals("Day 2", shadowOf(shown).getContentTitle());
        // The shown notification is removed when the user taps it.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    private static Intent publish(Application app, int id, String title) {
        // The platform refuses to post a notification without a small icon.
        NotificationCompat.Builder builder = AlertManager.getDefaultNotificationBuilder(app)
                .setContentTitle(title).setSmallIcon(android.R.drawable.stat_notify_chat);
        // The action and the "notification_id" and "notification" extras are what the publisher
        // reads.
        return new Intent("com.velledex.notificationAction").setPackage(app.getPackageName())
                .putExtra("notification_id", id).putExtra("notification", builder.build());
    }
}
