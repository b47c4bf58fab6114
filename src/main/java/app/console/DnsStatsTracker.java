package app.console;

import f.g.q.client.stats.TimeSample;

/**
 * Tracks DNS status.
 */
public interface DnsStatsTracker {
    /**
     * Returns a snapshot of the stats.
     *
     * @return Stats snapshot.
     */
    TimeSample getSnapshot();

    /**
     * Stops the timer tracking offnet time.
     */
    void endOffnetPeriod();

    /**
     * Increments the total blocked connection by given number amount.
     *
     * @param amount block count.
     */
    void addBlockedCount(long amount);

    /**
     * Starts the timer tracking offnet time.
     */
    void startOffnetPeriod();

    /**
     * Increments the total number requests by given amount.
     *
     * @param amount request count.
     */
    void addRequests(long amount);

    /**
     * Records the DNS response time.
     *
     * @param responseTime Response time in milliseconds.
     */
    void recordDnsResponse(long responseTime);

    /**
     * Resets the stats.
     */
    void resetStats();
}
