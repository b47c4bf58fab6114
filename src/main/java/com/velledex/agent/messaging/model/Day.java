package com.velledex.agent.messaging.model;

/**
 * Day of the week of a weekly sync schedule.
 */
public enum Day {
    /**
     * The order starts at SUNDAY, so SUNDAY.ordinal() is 0.
     */
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
}
