/*
 * Schedules survey reminder alarms and records them in preferences, so later calls can tell
 * whether a survey or reminder is pending. scheduleSurveyAt allocates numeric notification ids and
 * skips the work if reminder ids for that config are already stored. Otherwise it hands each
 * batch, plus any repeat batches, to scheduleReminders. That method picks trigger times by one of
 * four strategies and calls the subclass's setAlarm for each id. It then appends
 * "notificationId:triggerMillis" and "identifier:notificationId" entries to the store, which
 * isReminderDue and isSurveyDue read back, while showReminder cancels every recorded alarm and
 * empties both sets.
 */
package app.license;

import com.velledex.common.config.NotificationConfig;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

import app.logging.LoggerProvider;
import app.prefs.Diagnostics;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import app.prefs.TrialEventListener;
import app.traffic.NetUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Schedules survey reminders and decides which survey
 * reminders are due based on the current time
 */
public abstract class SurveyReminderScheduler implements TrialEventListener {

    public static final Logger LOG =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(SurveyReminderScheduler.class.getName());

    /**
     * Held by showReminder, showSurvey, applyTrialPhase and the body of isReminderDue, so their
     * reads and writes of the two scheduled-entry sets do not interleave; isSurveyDue and the
     * public helpers below do not take it themselves.
     */
    public final Object lock = new Object();

    /**
     * Holds the override flag and two string sets: reminder entries shaped
     * "identifier:notificationId" and notification entries shaped "notificationId:triggerMillis".
     */
    public final PreferencesApi store;

    public SurveyReminderScheduler(PreferencesApi store) {
        this.store = store;
    }

    /**
     * Returns the install or upgrade time in millis
     */
    public abstract long getInstallTimeMillis();

    /**
     * Schedules an alarm for the configured notification
     * at the given time
     */
    public abstract void setAlarm(int notificationId, long time, NotificationConfig notification, boolean notificationDriven);

    /**
     * Cancels an existing alarm for a previously scheduled
     * notification
     */
    public abstract void cancelAlarm(int notificationId, NotificationConfig notification, boolean notificationDriven);

    /**
     * Despite its name, this tears the schedule down: every alarm found in the notification set is
     * cancelled using the given config's notification, then both sets are replaced with empty
     * ones.
     */
    @Override
    public void showReminder(ReminderConfig config) {
        synchronized(lock) {
            for(Integer notificationId : getScheduledNotificationIds()) {
                cancelAlarm(notificationId, config.getNotification(), config.isNotificationDriven());
            }
            LOG.warn("Notificationxx: clearSchedule");
            // Both sets are cleared together, so isReminderDue and isSurveyDue afterwards see no
            // pending entries for any config.
            store.setStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID,
                    new HashSet<String>());
            store.setStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_ID,
                    new HashSet<String>());
        }
    }

    @Override
    public void showSurvey(SurveyConfig config) {
        synchronized(lock) {
            // A start time of 0 makes scheduleSurveyAt fall back to the reminder's future start
            // time or the current time.
            scheduleSurveyAt(config, 0);
        }
    }

    /**
     * Only checks that some reminder entry exists for this identifier, not whether its trigger
     * time has come; scheduleSurveyAt uses this to avoid scheduling the same reminder twice.
     */
    @Override
    public boolean isReminderDue(ReminderConfig config) {
        // While the test override flag is set this reports false, so scheduleSurveyAt reschedules
        // even when entries already exist.
        if (store.getBoolean(PrefKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES)) {
            return false;
        }
        synchronized(lock) {
            String configId = config.getIdentifier();
            Set<String> scheduledIds = store.getStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_ID);
            if (scheduledIds != null) {
                for(String id : scheduledIds) {
                    try {
                        String[] fields = TextUtils2.splitRequired(id, ":");
                        // Entries look like "identifier:notificationId", so the first field is
                        // compared with the config identifier; unparsable entries are logged and
                        // skipped.
                        if (configId.equals(fields[0])) {
                            return true;
                        }
                    } catch(IllegalStateException e) {
                        LOG.warn("Failed to parse existing reminder preference");
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void applyTrialPhase(TrialPhaseConfig config) {
        synchronized(lock) {
            SurveyConfig surveyConfig = config.getSurvey();
            // Allocate the first available ids
            allocateReminderIds(surveyConfig.getReminder().getMaxReminders());
            long installMillis = getInstallTimeMillis();
            // The offset derived from the install or upgrade time becomes the start time; if it is
            // 0 or less, scheduleSurveyAt picks the start time itself.
            long offset = surveyConfig.getInstallOffset(installMillis);
            LOG.warn("Survey: detected offset for install/upgrade to start at: {}", offset);
            scheduleSurveyAt(surveyConfig, offset);
        }
    }

    /**
     * True at once when the survey has no delay from install; otherwise true only if a
     * notification linked to this survey's reminder is due on the same day as now.
     */
    @Override
    public boolean isSurveyDue(SurveyConfig config) {
        if (config.getDelayFromInstall() == 0) {
            return true;
        }

        Set<String> notificationIds = store.getStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        Set<String> reminderIds = store.getStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_ID);
        List<String> validIds = new ArrayList<>();
        String configId = config.getReminder().getIdentifier();

        // First pass keeps the notification ids whose reminder entry names this config, e.g.
        // "r1:201" yields "201" when the identifier is "r1".
        for(String id : reminderIds) {
            try {
                String[] fields = TextUtils2.splitRequired(id, ":");
                if (fields[0].equals(configId)) {
                    validIds.add(TextUtils2.splitRequired(id, ":")[1]);
                    LOG.debug("NotificationXXX : adding {} to notification list", TextUtils2.splitRequired(id, ":")[1]);
                }
            } catch(IllegalStateException e) {
                LOG.debug("failed to parse reminder: {}", e);
            }
        }
        long today = NetUtils.truncateToDay(System.currentTimeMillis());
        long notificationTime;

        SimpleDateFormat dateFormat = new SimpleDateFormat("\"yyyy-MM-dd HH:mm:ss Z\"");
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        LOG.warn("Notificationxxx: current time: {}", dateFormat.format(date));
        date.setTime(today);
        LOG.warn("Notificationxxx: current normalized time: {}", dateFormat.format(date));
        // Second pass matches "notificationId:triggerMillis" entries against those ids, e.g.
        // "201:<time>" counts when its time truncated by NetUtils.truncateToDay equals today's
        // truncated value.
        for(String id : notificationIds) {
            try {
                String[] fields = TextUtils2.splitRequired(id, ":");
                if (validIds.contains(fields[0])) {
                    notificationTime = Long.parseLong(TextUtils2.splitRequired(id, ":")[1]);
                    date.setTime(notificationTime);
                    LOG.warn("Notificationxxx: notificationTime time: {}", dateFormat.format(date));
                    date.setTime(NetUtils.truncateToDay(notificationTime));
                    LOG.warn("Notificationxxx: notificationTime normalized time: {}", dateFormat.format(date));
                    if (NetUtils.truncateToDay(notificationTime) == today) {
                        LOG.warn("Notificationxxx: in alertWindow");
                        return true;
                    }
                }
            } catch(IllegalStateException e) {
                LOG.debug("Failed to parse notification: {}", e);
            }

        }

        return false;
    }


    /**
     * Computes the target time to fire the alarm, truncated
     * to midnight of the scheduled time, and adjusted for an
     * offset from midnight
     */
    public final long computeTargetTime(long when, long offsetMillis) {
        // Example: when is 15:00 on day D. An offset of 9 hours gives D 09:00, which is earlier,
        // so a day is added to give D+1 09:00; an offset of 18 hours gives D 18:00 unchanged.
        long millis = NetUtils.truncateToDay(when) + offsetMillis;
        if (millis < when) {
            millis += 24 * 60 * 60 * 1000;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("\"yyyy-MM-dd HH:mm:ss Z\"");
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        date.setTime(millis);
        LOG.debug("Notificationxxx: targetTime: {}", dateFormat.format(date));
        return millis;
    }

    /**
     * Returns the list of scheduled notification ids
     */
    public final List<Integer> getScheduledNotificationIds() {
        // Parses the notification set, keeping the numeric id of each entry that splits into
        // exactly two fields.
        List<Integer> notificationIds = new ArrayList<>();
        Set<String> existingValues =
                store.getStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);

        if (existingValues != null) {
            for(String existing : existingValues) {
                try {
                    String[] fields = TextUtils2.splitRequired(existing, ":");
                    if (fields.length == 2) {
                        try {
                            notificationIds.add(Integer.valueOf(fields[0]));
                        } catch(NumberFormatException e) {
                            // A non-numeric id is rethrown as IllegalStateException, so the outer
                            // catch logs and skips it like a malformed entry.
                            throw new IllegalStateException();
                        }
                    }
                } catch(IllegalStateException e) {
                    LOG.debug("Failed to parse existing notification id: {}", e);
                }
            }
        }
        return notificationIds;
    }

    /**
     * Allocates reminder ids
     */
    public final List<Integer> allocateReminderIds(int totalIds) {
        // Returns totalIds consecutive ids and stores nothing; uniqueness across calls relies on
        // earlier batches having been written to the notification set before the next call.
        List<Integer> ids = new ArrayList<>();
        List<Integer> scheduledIds = getScheduledNotificationIds();
        // Ids start at 200. With nothing scheduled, three ids give 200, 201, 202; with 210
        // scheduled they give 211, 212, 213.
        int idStart = 200;
        for(Integer scheduled : scheduledIds) {
            if (scheduled > idStart) {
                idStart = scheduled + 1;
            }
        }

        for(int i=0; i<totalIds; i++) {
            ids.add(idStart + i);
        }
        return ids;
    }

    /**
     * Writes one "identifier:notificationId" entry per id under the reminder-id key through
     * setStringPref.
     */
    public void saveReminderIds(final ReminderConfig config, List<Integer> ids) {
        for(Integer id: ids) {
            String idVal = String.format( config.getIdentifier() + ":" + id);
            store.setStringPref(PrefKey.SCHEDULED_SURVEY_REMINDERS_ID, idVal);
        }
    }

    /**
     * Schedules all reminders for the given config, starting
     * at the given millis timestamp.
     */
    public final void scheduleReminders(final ReminderConfig config,
                                   List<Integer> ids, long baseTime) {
        // Callers must pass exactly one id per allowed reminder; the base time is baseTime if
        // positive, else a future configured start time, else now.
        Diagnostics.assertTrue(ids.size() == config.getMaxReminders());
        long whenMillis;
        if (baseTime > 0) {
            whenMillis = baseTime;
        }
        else if (config.getStartAtMillis() > 0 &&
                config.getStartAtMillis() > System.currentTimeMillis() ) {
                whenMillis = config.getStartAtMillis();
        } else {
            whenMillis = System.currentTimeMillis();
        }
        Map<Integer, Long> scheduledIds = new HashMap<>();

        // Test override: spaces the reminders 2, 3, 4 ... minutes apart and then clears the flag,
        // so the override applies to a single scheduling pass.
        if (store.getBoolean(PrefKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES)) {
            // For testing purposes, we can test intervals and repeat by
            // overriding the timings with reminders 2 minutes apart

            LOG.warn("Survey: overriding survey reminder schedule");
            scheduledIds = new HashMap<>();

            long triggerMillis = 0;
            long offset = 0;
            long dayStart;

            for (int i = 0; i < ids.size(); i++) {
                // 2 min apart for testing
                long now = System.currentTimeMillis();
                dayStart = NetUtils.truncateToDay(now);
                triggerMillis = ((now - dayStart) + (2 + i) * 60 * 1000L);
                LOG.warn("Survey: override trigger time: {}, offset: {}", triggerMillis, offset);
                scheduledIds.put(ids.get(i), computeTargetTime(offset, triggerMillis));
            }
            LOG.warn("Survey: number of override reminders scheduled: {} ", scheduledIds.size());

            // Reset to false to avoid repetitions
            store.setBoolean(PrefKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES, false);
        } else if (config.getIntervalMillis() > 0) {
            // Fixed interval: the n-th id fires n intervals after the base time, e.g. a one-hour
            // interval and three ids give base+1h, base+2h, base+3h.
            long interval = config.getIntervalMillis();
            int i = 0;
            for(Integer id: ids) {
                i++;
                scheduledIds.put(id, whenMillis + (interval * i));
            }
        }  else if (config.getTimeOfDayTriggersMillis() != null && config.getTimeOfDayTriggersMillis().length > 0) {
            // Time-of-day triggers are counted from the resolved base time.
            scheduledIds = computeTriggerTimes(config, ids, whenMillis);
        } else if (config.getTimeframeRandom().length > 0) {
            // Random timeframes are computed from the caller's baseTime rather than the resolved
            // start time. If no strategy matches, the map stays empty, so no alarms are set, yet
            // the reminder ids are still saved below.
            scheduledIds = computeTriggerTimes(config, ids, baseTime);
        }

        for(Map.Entry<Integer, Long> entry : scheduledIds.entrySet()) {
            setAlarm(entry.getKey(), entry.getValue(), config.getNotification(), config.isNotificationDriven());
            LOG.warn("Trial: alarm scheduled for id: {}/{} when: {}, notificationDriven: {}",
                    config.getIdentifier(), entry.getKey(), new Date(entry.getValue()), config.isNotificationDriven());
        }

        Set<String> scheduledEntries =
                store.getStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);

        // Existing entries are kept and the new "notificationId:triggerMillis" entries are added,
        // so earlier batches, such as repeats, stay recorded.
        final Set<String> existingIds = new HashSet<>(scheduledEntries.size() + scheduledIds.size());

        existingIds.addAll(scheduledEntries);

        for(Map.Entry<Integer, Long> entry : scheduledIds.entrySet()) {
            String str = String.format(entry.getKey() + ":" + entry.getValue());
            existingIds.add(str);
        }
        store.setStringSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, existingIds);
        saveReminderIds(config, ids);
    }

    /**
     * Schedules the given survey, starting at the given time millis
     */
    public final void scheduleSurveyAt(final SurveyConfig config, long whenMillis) {
        ReminderConfig reminder = config.getReminder();
        // Ids are allocated before the duplicate check; if the check returns early, they are
        // simply not used.
        List<Integer> ids = allocateReminderIds(reminder.getMaxReminders());
        if (isReminderDue(reminder)) {
            LOG.warn("Survey: reminders for {} exist.  Do not schedule", config.getReminder().getIdentifier());
            return;
        }
        // A start time of 0 or less resolves to the configured start time when it is still in the
        // future, otherwise to now.
        if (whenMillis <= 0) {
            if (reminder.getStartAtMillis() > 0 &&
                    reminder.getStartAtMillis() > System.currentTimeMillis() ) {
                whenMillis = reminder.getStartAtMillis();
            } else {
                whenMillis = System.currentTimeMillis();
            }
        }
        scheduleReminders(reminder, ids, whenMillis);
        SurveyConfig.RepeatConfig repeatConfig = config.getRepeat();
        if (repeatConfig != null) {
            int repeatCount = repeatConfig.getRepeatCount();
            if (repeatCount > 0) {
                // The repeat interval is in days. Example: an interval of 7 with a repeat count of
                // 2 schedules batches at base, base+7d and base+14d.
                long intervalMillis = repeatConfig.getInterval() * 24L * 60 * 60 * 1000;
                for(int i=1; i<=repeatCount; i++) {
                    LOG.debug("NotificationXXX: reminder count: {}", i);
                    // Fresh ids are allocated for each repeat after the previous batch was stored,
                    // so the batches get separate notification ids.
                    ids = allocateReminderIds(reminder.getMaxReminders());
                    whenMillis = whenMillis + intervalMillis;
                    scheduleReminders(reminder, ids, whenMillis);
                }
            }
        }

    }

    /**
     * Calculate single receiver trigger times
     */
    public final Map<Integer, Long> computeTriggerTimes (final ReminderConfig config,
                                                    List<Integer> ids, Long whenMillis) {
        // Must only be reached with a non-empty trigger or timeframe array, since its length is
        // the divisor used below.
        long triggerMillis = 0;
        int triggerTimes;
        if (config.getTimeOfDayTriggersMillis().length > 0) {
            triggerTimes = config.getTimeOfDayTriggersMillis().length;
        } else {
            triggerTimes = config.getTimeframeRandom().length;
        }

        Map<Integer, Long> scheduledIds = new HashMap<>();
        long dayMillis = 24 * 60 * 60 * 1000;

        for (int i = 0; i < ids.size(); i++) {
            // Successive reminders are spread an equal fraction of a day apart, and triggers are
            // reused in order with i modulo their count.
            long scheduledOffset = whenMillis + i * dayMillis/triggerTimes;

            if (config.getTimeOfDayTriggersMillis().length > 0) {
                triggerMillis = config.getTimeOfDayTriggersMillis()[ i % triggerTimes];
            } else if (config.getTimeframeRandom().length > 0) {
                triggerMillis = config.getRandomTime(i % triggerTimes);
                LOG.debug("Notificationxxx: Survey: random trigger time: {} scheduledOffset: {}", triggerMillis, scheduledOffset);
            }
            // Example: triggers at 9h and 18h, four ids, base D 12:00 give D+1 09:00, D+1 18:00,
            // D+2 09:00 and D+2 18:00 once computeTargetTime rolls any past time forward a day.
            scheduledIds.put(ids.get(i), computeTargetTime(scheduledOffset, triggerMillis));
        }
        LOG.warn("Survey: number of schedule: {} ", scheduledIds.size());
        return scheduledIds;
    }
}
