package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.core.engine.component.VpnComponentImpl;
import app.di.AppContextHolder;

/**
 * The bundled trial's survey reminder, scheduled as the app schedules it after its package is
 * upgraded (the manifest's service manager receiver): an alarm is set, and when it fires the
 * notification publisher shows the configured reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialReminderSchedulerTest {

    @Test
    public void upgradeSchedulesTheSurveyReminderThatThenShows() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's own receivers, as on an upgrade.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // Idling runs the receiver, which schedules the alarm.
        shadowOf(Looper.getMainLooper()).idle();

        // the app's own scheduler (its context is the one the app started with)
        TrialReminderScheduler scheduler = (TrialReminderScheduler) ((VpnComponentImpl) AppContextHolder.INSTANCE
                .awaitContext(app).getComponent()).notificationHelperProvider.get();
        // These are the alarms of the app's own scheduler, not of a separately built one.
        ShadowAlarmManager alarms = shadowOf(scheduler.alarmManager);
        List<Intent> reminders = new ArrayList<>();
        // Other alarms may be scheduled, so only those whose saved intent carries the notification
        // action count.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if ("com.velledex.notificationAction".equals(saved.getAction())) {
                reminders.add(saved);
            }
        }
        // Exactly one reminder must be scheduled.
        assertEquals(1, reminders.size());

        Intent fired = reminders.get(0);
        // Rather than advancing the clock, the saved intent is sent by hand, as the alarm would.
        scheduler.context.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) scheduler.context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertFalse(shown.isEmpty());
        // The reminder is the last notification posted; earlier ones may exist.
        assertEquals("How is your trial going?", shown.get(shown.size() - 1).extras.getString(Notification.EXTRA_TITLE));
    }
}
