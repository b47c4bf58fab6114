package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Managed configuration: the restrictions-changed broadcast reaches the manifest's receiver, which
 * starts the managed config service, which looks for the activation value (the config's
 * entitlementCode key) and, while there is none, checks again in a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigTest {

    @Test
    public void restrictionsChangeRunsTheCheckWhichWaitsForTheActivationValue() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The broadcast is scoped to the app's package so the receiver declared in the manifest
        // gets it.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED).setPackage(app.getPackageName()));
        // Broadcasts are delivered on the main looper; idling it runs the receiver, which queues
        // the service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Other services may be started as well; skip them until the managed config service turns
        // up. If the queue runs out first, started is null and the assertion fails.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && (started.getComponent() == null
                || !ManagedConfigIntentService.class.getName().equals(started.getComponent().getClassName())));
        assertNotNull(started);

        ManagedConfigIntentService service = Robolectric.buildService(ManagedConfigIntentService.class, started).create().get();
        // Taken before the handler runs, so due is the one-minute delay plus however long the
        // handler took.
        long now = System.currentTimeMillis();
        // The test calls onHandleIntent on its own thread instead of the intent service's worker.
        service.onHandleIntent(started);
        // no activation value in the restrictions yet: the check comes back in a minute
        ShadowAlarmManager.ScheduledAlarm recheck = null;
        // The recheck is the alarm whose PendingIntent targets the managed config receiver; other
        // alarms may exist, and the last match wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null
                    && ManagedConfigBroadcastReceiver.class.getName().equals(target.getComponent().getClassName())) {
                recheck = alarm;
            }
        }
        assertNotNull(recheck);
        long due = recheck.triggerAtTime - now;
        // 60 000 ms expected, with 5 000 ms slack either way.
        assertTrue(String.valueOf(due), due >= 55_000 && due <= 65_000);
    }
}
