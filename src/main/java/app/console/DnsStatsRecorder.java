/*
 * Keeps running DNS statistics (request and block counts, average response time and off-network
 * time) in the preferences store rather than in fields. Counters and off-network timing
 * synchronize on the instance, while the response average and its sample count synchronize on a
 * separate lock object. Off-network time is a start timestamp, zero when on network, plus an
 * accumulated total; startOffnetPeriod, endOffnetPeriod and updateOffnetTime maintain both, and
 * getSnapshot folds the open period into the total before reading the rest.
 */
package app.console;

import f.g.q.client.stats.TimeSample;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

/*
 * Used for tracking DNS running statistics.
 */
public class DnsStatsRecorder implements DnsStatsTracker {
    public final PreferencesApi store;
    /**
     * Guards only the average response time and response count, so recordDnsResponse does not
     * contend with the counters guarded by the instance monitor.
     */
    public final Object lock = new Object();

    public DnsStatsRecorder(PreferencesApi prefStore) {
        store = prefStore;

        final long lastRep = store.getLong(PrefKey.SPS_LAST_DNS_STAT_REPORT);
        // If the last report has not been set, set the last report to now.
        if (lastRep == 0) {
            store.setLong(PrefKey.SPS_LAST_DNS_STAT_REPORT, System.currentTimeMillis());
        }
    }

    @Override
    public synchronized void resetStats() {
        long now = System.currentTimeMillis();

        // A nonzero start means an off-network period is running; it restarts at now so time
        // before the reset is discarded, while a zero start stays zero.
        if (store.getLong(PrefKey.SPS_OFFNET_START_TIME_MILLIS) != 0) {
            store.setLong(PrefKey.SPS_OFFNET_START_TIME_MILLIS, now);
        }

        store.setLong(PrefKey.SPS_OFFNET_TIME_MILLIS, 0);
        store.setLong(PrefKey.SPS_AVG_DNS_RESPONSE_TIME, 0);
        store.setLong(PrefKey.SPS_DNS_RESPONSE_COUNT, 0);
        store.setLong(PrefKey.SPS_REQUEST_COUNT, 0);
        store.setLong(PrefKey.SPS_BLOCK_COUNT, 0);
    }

    @Override
    public synchronized TimeSample getSnapshot() {
        long reportPeriod;
        long avgDnsRespTime;
        long requestCount;
        long blockCount;

        // The method already holds the instance monitor, so these nested synchronized(this) blocks
        // reenter it and add no extra exclusion.
        synchronized (this) {
            long lastReport = store.getLong(PrefKey.SPS_LAST_DNS_STAT_REPORT);
            // Example: last report at 1,000 and now 61,000 give a 60,000 ms period.
            reportPeriod = System.currentTimeMillis() - lastReport;
        }

        long offnetTime = updateOffnetTime();

        synchronized (lock) {
            avgDnsRespTime = store.getLong(PrefKey.SPS_AVG_DNS_RESPONSE_TIME);
        }

        synchronized (this) {
            requestCount = store.getLong(PrefKey.SPS_REQUEST_COUNT);
        }

        synchronized (this) {
            blockCount = store.getLong(PrefKey.SPS_BLOCK_COUNT);
        }

        return new TimeSample(reportPeriod, offnetTime, avgDnsRespTime, requestCount, blockCount);
    }

    @Override
    public synchronized void endOffnetPeriod() {
        long now = System.currentTimeMillis();
        long start = store.getLong(PrefKey.SPS_OFFNET_START_TIME_MILLIS);
        if (start == 0) {
            return;
        }
        // Example: start 10,000, now 15,000 and stored total 2,000 give 7,000; start is then
        // cleared to mark the device as on network.
        long elapsed = now - start;
        long offnetTime = elapsed + store.getLong(PrefKey.SPS_OFFNET_TIME_MILLIS);

        store.setLong(PrefKey.SPS_OFFNET_START_TIME_MILLIS, 0);
        store.setLong(PrefKey.SPS_OFFNET_TIME_MILLIS, offnetTime);
    }

    @Override
    public synchronized void addBlockedCount(long amount) {
        long before = store.getLong(PrefKey.SPS_BLOCK_COUNT);
        long after = before + amount;
        store.setLong(PrefKey.SPS_BLOCK_COUNT, after);
    }

    @Override
    public synchronized void startOffnetPeriod() {
        final long now = System.currentTimeMillis();
        if (store.getLong(PrefKey.SPS_OFFNET_START_TIME_MILLIS) == 0) {
            store.setLong(PrefKey.SPS_OFFNET_START_TIME_MILLIS, now);
        }
    }

    @Override
    public synchronized void addRequests(long amount) {
        long before = store.getLong(PrefKey.SPS_REQUEST_COUNT);
        long after = before + amount;
        store.setLong(PrefKey.SPS_REQUEST_COUNT, after);
    }

    /**
     * Adds a response time to the running average.
     *
     * @param responseTime
     */
    @Override
    public void recordDnsResponse(long responseTime) {
        synchronized (lock) {
            long current = store.getLong(PrefKey.SPS_AVG_DNS_RESPONSE_TIME);
            // Incremental mean: with current 100, count 3 and a 200 ms response, incTotal is 4 and
            // the new average is 100 + 100/4 = 125; integer division truncates the step.
            final long incTotal = store.getLong(PrefKey.SPS_DNS_RESPONSE_COUNT) + 1;
            // We're calculating the running average, so we need to know what we already have.
            current = current + ((responseTime - current) / incTotal);

            store.setLongWithFlag(PrefKey.SPS_AVG_DNS_RESPONSE_TIME, current, true);
            store.setLongWithFlag(PrefKey.SPS_DNS_RESPONSE_COUNT, incTotal, true);
        }
    }

    /**
     * Folds the open period into the stored total and moves the start to now, so later calls count
     * only new time; example: start 1,000, now 4,000 and total 500 return 3,500 with start set to
     * 4,000.
     */
    public final synchronized long updateOffnetTime() {
        long start = store.getLong(PrefKey.SPS_OFFNET_START_TIME_MILLIS);
        if (start == 0) {
            // If we are on network... return the total we have gathered.
            return store.getLong(PrefKey.SPS_OFFNET_TIME_MILLIS);
        }
        long now = System.currentTimeMillis();
        long elapsed = now - start;
        long add = elapsed + store.getLong(PrefKey.SPS_OFFNET_TIME_MILLIS);

        store.setLong(PrefKey.SPS_OFFNET_START_TIME_MILLIS, now);
        store.setLong(PrefKey.SPS_OFFNET_TIME_MILLIS, add);
        return add;
    }
}
