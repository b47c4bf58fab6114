/*
 * Describes one reminder schedule: an on/off flag, an identifier, a notification, a reminder cap
 * and exactly one trigger mode out of a fixed interval, fixed times of day or random windows
 * within the day. getRandomTime draws a moment inside one configured window, and
 * getReminderPeriodDays divides the cap by the number of per-day triggers. validate only runs its
 * checks when enabled and rejects configs that declare no mode or more than one mode.
 */
package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.NotificationConfig;
import com.velledex.common.config.utils.TimeFrameConfig;

public class ReminderConfig implements MoboConfigBase {
    private String identifier;
    private boolean enabled = false;
    private NotificationConfig notification = new NotificationConfig();
    private int maxReminders = 0;
    private long intervalMillis = 0;
    private long startAtMillis = 0;
    /**
     * The empty-array defaults let length checks work from the start; getRandomTime and
     * getReminderPeriodDays read length directly, so these arrays must stay non-null for them.
     */
    private Long[] timeOfDayTriggersMillis = new Long[0];
    private TimeFrameConfig[] timeframeRandom = new TimeFrameConfig[0];
    private boolean notificationDriven = false;
    private boolean alertDriven = false;

    /**
     * Returns start plus a uniform fraction in [0,1) of the span, truncated toward zero; for
     * example start 3600000 and end 7200000 with a draw of 0.5 gives 5400000, and equal start and
     * end always give start.
     */
    private long getRandomizedTimeOfDay(TimeFrameConfig timeFrameConfig) {
        long start = timeFrameConfig.getStart();
        long end = timeFrameConfig.getEnd();
        return start + (long)(Math.random() * (end - start));

    }

    public String getIdentifier() {
        return identifier;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public int getMaxReminders() {
        return maxReminders;
    }

    public NotificationConfig getNotification() {
        return notification;
    }

    /**
     * The argument indexes timeframeRandom directly, so it must lie in 0..length-1 or an
     * ArrayIndexOutOfBoundsException is thrown; with no windows configured the result is 0, and
     * time-of-day triggers are never consulted.
     */
    public long getRandomTime(int date) {
        if (timeframeRandom.length > 0) {
            return getRandomizedTimeOfDay(timeframeRandom[date]);
        }
        return 0L;
    }

    /**
     * Integer division of maxReminders by the window count, or else by the time-of-day trigger
     * count; for example 7 reminders over 3 triggers gives 2 with the remainder dropped, and
     * interval mode or no triggers gives 0.
     */
    public int getReminderPeriodDays() {
        int eventsPerDay = 0;
        if (timeframeRandom.length > 0) { eventsPerDay = maxReminders / timeframeRandom.length; }
        else if (timeOfDayTriggersMillis.length > 0){ eventsPerDay = maxReminders / timeOfDayTriggersMillis.length; }
        return eventsPerDay;
    }

    public long getStartAtMillis() {
        return startAtMillis;
    }

    public Long[] getTimeOfDayTriggersMillis() {
        return timeOfDayTriggersMillis;
    }

    public TimeFrameConfig[] getTimeframeRandom() {
        return timeframeRandom;
    }

    public boolean isAlertDriven() {
        return alertDriven;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNotificationDriven() {
        return notificationDriven;
    }

    public void setAlertDriven(boolean alertDriven) {
        this.alertDriven = alertDriven;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void setMaxReminders(int maxReminders) {
        this.maxReminders = maxReminders;
    }

    public void setNotification(NotificationConfig notification) {
        this.notification = notification;
    }

    public void setNotificationDriven(boolean notificationDriven) {
        this.notificationDriven = notificationDriven;
    }

    public void setStartAtMillis(long startAtMillis) {
        this.startAtMillis = startAtMillis;
    }

    public void setTimeOfDayTriggersMillis(Long[] timeOfDayTriggersMillis) {
        this.timeOfDayTriggersMillis = timeOfDayTriggersMillis;
    }

    public void setTimeframeRandom(TimeFrameConfig[] timeframeRandom) {
        this.timeframeRandom = timeframeRandom;
    }

    /**
     * A disabled reminder skips every check, including the nested notification.
     */
    public void validate() throws IllegalArgumentException {
        if (!enabled) {
            return;
        }
        // A null identifier fails only for enabled reminders.
        if (identifier != null) {
            // Only a positive interval counts as declared, so zero or a negative value is treated
            // as unset.
            boolean interval = intervalMillis > 0;
            boolean timeOfDay =  timeOfDayTriggersMillis != null && timeOfDayTriggersMillis.length > 0;
            boolean timeFrames = timeframeRandom != null && timeframeRandom.length > 0;
            // Need one, and only one of interval, any event time of day and time of day random.
            if (!interval && !timeOfDay && !timeFrames) {
                throw new IllegalArgumentException("Need to declare either intervalMillis, timeOfDayTriggersMillis, or randomizedTriggers");
            }
            // Because && binds tighter than ||, this reads (interval and another mode) or (both
            // array modes); for example intervalMillis 60000 plus one timeframe throws here.
            if (interval && (timeOfDay || timeFrames) || timeOfDay && timeFrames) {
                throw new IllegalArgumentException("Only declare one of intervalMillis, timeOfDayTriggersMillis or randomizedTriggers");
            }
            if (this.notification != null) {
                this.notification.validate();
            }
        } else {
            throw new IllegalArgumentException("Need to declare either id");
        }
    }
}
