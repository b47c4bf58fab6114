/*
 * Schedules and cancels reminder notifications through AlarmManager. Each reminder is a built
 * notification wrapped in a broadcast to NotificationPublisher. onTrialChanged restores reminders
 * saved in preferences as "id:millis" strings: it picks the last enabled reminder config across
 * the trial phases and re-arms each saved reminder whose time is still ahead. setAlarm enables the
 * NotificationPublisher receiver, and cancelAlarm disables it again. Preferences are read and
 * written through the store held by SurveyReminderScheduler.
 */
package app.alerts;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NotificationConfig;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.util.NotificationPublisher;

import app.license.SurveyReminderScheduler;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;

import f.g.q.client.ClientInfo;

import java.util.ArrayList;
import java.util.Set;

import org.slf4j.Logger;

public class TrialReminderScheduler extends SurveyReminderScheduler {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(TrialReminderScheduler.class.getName());

    public final Context context;
    public final AlarmManager alarmManager;
    /**
     * Its getConnectTimeout() value is used as the reminder notification's small icon.
     */
    public final ClientInfo iconProvider;

    public TrialReminderScheduler(Context context, ClientInfo iconProvider, PreferencesApi store) {
        super(store);
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.iconProvider = iconProvider;
    }

    /**
     * Restores saved reminders using the current trial configuration. The log text calls this
     * onBoot.
     */
    @Override
    public void onTrialChanged() {
        logger.warn("Survey: Scheduler received onBoot");

        Set<String> reminders = store.getStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);

        // When nothing is stored, nothing is restored and both stored sets stay as they are.
        if (reminders == null || reminders.isEmpty()) {
            logger.warn("Survey: no pending reminders on boot");
        } else {
            // The last enabled reminder in all trial phases will be used for notifications
            TrialPhaseConfig[] phases = MoboConfigInstance.get().getGlobal().getTrial().getPhases();
            ReminderConfig reminderMatch = null;
            // Later phases override earlier ones. With three phases where only the first and
            // second are enabled, the second phase's reminder is used.
            for (TrialPhaseConfig phase : phases) {
                if (phase.getSurvey().getReminder().isEnabled()) {
                    reminderMatch = phase.getSurvey().getReminder();
                }
            }

            // Clear all pending scheduled reminder ids
            store.setStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_ID, null);

            // With no enabled reminder, the stored notification entries are also cleared, so the
            // next call has nothing to restore.
            if (reminderMatch == null) {
                logger.warn("Survey: onBoot not active reminder config, clearing scheduled items");
                store.setStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, null);
            } else {
                // Every entry is compared against this one timestamp. An entry due one hour from
                // now is re-armed; one due a second ago is skipped.
                long currentTime = System.currentTimeMillis();
                for (String notificationId : reminders) {
                    try {
                        // ID : Time
                        String[] parts = TextUtils2.splitRequired(notificationId, ":");

                        //      Items must satisfy: [0] is ID and [1] mills of reminder to trigger
                        //          other cases are not properly saved
                        if (parts.length == 2) {
                            if (Long.parseLong(parts[1]) > currentTime) {
                                // A NumberFormatException raised inside this block skips only this
                                // entry.
                                try {
                                    //  Schedule if the time is good:
                                    setAlarm(Integer.parseInt(parts[0]), Long.parseLong(parts[1]), reminderMatch.getNotification(), reminderMatch.isNotificationDriven());
                                    logger.warn("Survey: onBoot schedulling id: {}, time: {}, showSurvey: {} body: {}",
                                            Integer.parseInt(parts[0]), Long.parseLong(parts[1]), reminderMatch.isNotificationDriven(), reminderMatch.getNotification().getBody());
                                    saveReminderIds(reminderMatch, new ArrayList<>(Integer.parseInt(parts[0])));
                                } catch(NumberFormatException menex) {
                                    //Can't schedule item not saved properly
                                }
                            } else {
                                // Omit items from past
                                logger.warn("Survey: onBoot skipping past notification id: {} time: {}",
                                        Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
                            }
                        }
                    } catch (IllegalStateException ex) {
                        // The failure is logged and the loop moves on to the next entry.
                        logger.debug("Failed to parse reminders: {}", ex);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the PendingIntent with the same arguments that setAlarm received, so the alarm
     * manager can match and cancel that alarm.
     */
    @Override
    public void cancelAlarm(int notificationId, NotificationConfig notification, boolean showSurvey) {
        logger.warn("Trial: cancelled reminder id: {}", notificationId);
        PendingIntent pendingIntent = buildReminderIntent(notificationId, notification, showSurvey);
        alarmManager.cancel(pendingIntent);

        // Disable the NotificationPublisher receiver once its alarm is cancelled
        ComponentName receiver = new ComponentName(context, NotificationPublisher.class);
        PackageManager pm = context.getPackageManager();
        // Only an enabled receiver is switched to disabled. DONT_KILL_APP keeps the running
        // process alive through the change.
        if(pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            logger.warn("Trial: Disabling NotificationPublisher");
        }
    }

    /**
     * Returns the package's first install time. If the package lookup fails, it returns the
     * current time so callers still get a usable base.
     */
    @Override
    public long getInstallTimeMillis() {
        long result = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ex) {
            logger.error("Failed to trigger reminders from upgrade: {}", ex);
            result = System.currentTimeMillis();
        }
        return result;
    }

    @Override
    public void setAlarm(int notificationId, long reminderInMillis, NotificationConfig notification, boolean notificationDriven) {
        PendingIntent pending = buildReminderIntent(notificationId, notification, notificationDriven);
        // RTC uses wall-clock time and does not wake the device, so the alarm is delivered when
        // the device is next awake.
        alarmManager.set(AlarmManager.RTC, reminderInMillis, pending);
        ComponentName receiver = new ComponentName(context, NotificationPublisher.class);
        PackageManager pm = context.getPackageManager();
        // The receiver is enabled on every call, after the alarm is registered.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        logger.warn("Trial: Enabling NotificationPublisher");
    }

    /**
     * Builds a notification whose tap relaunches the app's launch activity. It then wraps that
     * notification and its id in an explicit broadcast to NotificationPublisher, limited to this
     * package and carrying a fixed action. This method does not post the notification; the alarm
     * delivers the broadcast.
     */
    public PendingIntent buildReminderIntent(int notificationId, NotificationConfig notification, boolean notificationDriven) {
        Context context = this.context;

        PackageManager pkg = context.getPackageManager();
        String pkgName = context.getPackageName();
        Intent intent = pkg.getLaunchIntentForPackage(pkgName);

        if (intent != null) {
            // restart the app in a fresh task
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // Reminders that are notification-driven carry a show_survey extra and action. Setting an
        // action also makes this launch intent differ from a plain one.
        if (notificationDriven) {
            intent.putExtra("show_survey", true);
            intent.setAction("show_survey");
        }

        NotificationCompat.Builder builder = AlertManager.getDefaultNotificationBuilder(this.context);
        builder.setContentTitle(notification.getTitle());
        builder.setContentText(notification.getBody());
        builder.setSmallIcon(iconProvider.getConnectTimeout());
        builder.setPriority(2);
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        builder.setContentIntent(f.e.a.d.d.o.r.b.g0(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification publishedNotification = builder.build();

        Intent notificationIntent = new Intent(this.context, NotificationPublisher.class);
        // The receiver gets the id and the built Notification under these two extra keys.
        notificationIntent.putExtra("notification_id", notificationId);
        notificationIntent.putExtra("notification", publishedNotification);
        notificationIntent.setPackage(this.context.getPackageName());
        notificationIntent.setAction("com.velledex.notificationAction");

        return f.e.a.d.d.o.r.b.h0(this.context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
