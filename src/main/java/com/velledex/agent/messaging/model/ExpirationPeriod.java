package com.velledex.agent.messaging.model;

/**
 * Unit of a URL expiration.
 */
public enum ExpirationPeriod {
    /**
     * Listed from shortest to longest, so ordinal order matches unit size.
     */
    MINUTES, HOURS, DAYS, WEEKS
}
