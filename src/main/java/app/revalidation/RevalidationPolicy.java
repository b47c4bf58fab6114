package app.revalidation;

import account.store.Account2;

/**
 * Gives the freshness lifetime, in seconds, for a cached url that carries no usable validator.
 */
public interface RevalidationPolicy {
    /**
     * Takes the interval in hours but answers in seconds, e.g. 2 hours is 7200 seconds.
     */
    long freshnessFor(Account2 account, String url, int sessionRevalidationIntervalHours);
}
