/*
 * Mutable running totals for one statistic key. accumulate folds a single RequestRecord in: it
 * adds numeric record fields into long and int sums, increments counters for boolean flags, and
 * counts records that have both a start and an end date together with their summed duration.
 * accumulate only adds, so every value is a sum over the records folded in, and no averages are
 * computed here. It has no lock of its own; DomainAggregator calls accumulate inside its map's
 * monitor.
 */
package app.cache.aggregate.stat;

import app.traffic.RequestRecord;
import app.logging.LoggerProvider;
import app.util.FormatHelper;

import org.slf4j.Logger;

public class StatisticAggregate {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(StatisticAggregate.class.getName());
    /**
     * Sum of the records' blockedCount.
     */
    public long activeBytes = 0;
    public long bondBytes = 0;
    /**
     * Counts records with the throttled flag.
     */
    public int bondCount = 0;
    /**
     * Counts records whose responseTime is positive.
     */
    public int cacheHitCount = 0;
    /**
     * Counts records with the flagged flag.
     */
    public int cacheableCount = 0;
    /**
     * Sum of responseTime values, not bytes.
     */
    public long chunkedBytes = 0;
    /**
     * Sum of the records' requestCount.
     */
    public long connectionBytes = 0;
    /**
     * Sum of timeFromNetwork.
     */
    public long firstByteTime = 0;
    /**
     * Sum of timeFromCache.
     */
    public long latency = 0;
    public long maxRate = 0;
    public long networkAccessBytes = 0;
    /**
     * Sum of bytesPlainIn.
     */
    public long networkBytes = 0;
    public long bytesIn = 0;
    public long bytesOut = 0;
    /**
     * Counts every folded record; like the other int fields, it wraps negative past
     * Integer.MAX_VALUE.
     */
    public int hitCount = 0;
    /**
     * Counts records with the prefetch flag.
     */
    public int secureCount = 0;
    public int durationCount = 0;
    public long totalDuration = 0;
    /**
     * Counts records with the cached flag.
     */
    public int protectedCount = 0;
    public long protectedBytes = 0;
    public int refererCount = 0;
    /**
     * Sum of uncachedTime.
     */
    public long videoBytes = 0;
    /**
     * Sum of retryCount.
     */
    public int signalCount = 0;
    /**
     * Running sum of the records' optimizationLevel, not a single level.
     */
    public int signalLevel = 0;
    public int statusCount = 0;
    public int slowCount = 0;
    public long rateSum = 0;
    public int throttleCount = 0;
    /**
     * Sum of requestTime values, not bytes.
     */
    public long totalBytes = 0;
    public int tunnelCount = 0;
    /**
     * Counts records with the blocked flag.
     */
    public int videoCount = 0;

    public long getActiveBytes() {
        return this.activeBytes;
    }

    public long getNetworkAccessBytes() {
        return this.networkAccessBytes;
    }

    public long getNetworkBytes() {
        return this.networkBytes;
    }

    public long getVideoBytes() {
        return this.videoBytes;
    }

    public long getChunkedBytes() {
        return this.chunkedBytes;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public long getBondBytes() {
        return this.bondBytes;
    }

    public long getProtectedBytes() {
        return this.protectedBytes;
    }

    public long getBytesOut() {
        return this.bytesOut;
    }

    public long getBytesIn() {
        return this.bytesIn;
    }

    public long getRateSum() {
        return this.rateSum;
    }

    public int getRefererCount() {
        return this.refererCount;
    }

    public int getSlowCount() {
        return this.slowCount;
    }

    public int getProtectedCount() {
        return this.protectedCount;
    }

    public int getTunnelCount() {
        return this.tunnelCount;
    }

    public int getBondCount() {
        return this.bondCount;
    }

    public int getVideoCount() {
        return this.videoCount;
    }

    public int getCacheableCount() {
        return this.cacheableCount;
    }

    public long getFirstByteTime() {
        return this.firstByteTime;
    }

    public long getLatency() {
        return this.latency;
    }

    public int getStatusCount() {
        return this.statusCount;
    }

    public int getSignalCount() {
        return this.signalCount;
    }

    public long getMaxRate() {
        return this.maxRate;
    }

    public int getHitCount() {
        return this.hitCount;
    }

    public int getSecureCount() {
        return this.secureCount;
    }

    public int getCacheHitCount() {
        return this.cacheHitCount;
    }

    public int getSignalLevel() {
        return this.signalLevel;
    }

    public long getConnectionBytes() {
        return this.connectionBytes;
    }

    /**
     * Each call adds exactly one to hitCount, so hitCount equals the number of records folded in.
     */
    public void accumulate(RequestRecord requestRecord) {
        this.totalBytes += requestRecord.requestTime;
        this.chunkedBytes += requestRecord.responseTime;
        this.bytesIn += requestRecord.bytesIn;
        this.bytesOut += requestRecord.bytesOut;
        this.hitCount++;
        if (requestRecord.prefetch) {
            this.secureCount++;
        }
        if (requestRecord.blocked) {
            this.videoCount++;
        }
        if (requestRecord.responseTime > 0) {
            this.cacheHitCount++;
        }
        // Only records with both dates count here: a start at 1000 ms and an end at 1450 ms adds
        // 450 to totalDuration and 1 to durationCount. Records missing either date change neither,
        // so totalDuration divided by durationCount is a mean over dated records only.
        if (!(requestRecord.startDate == null || requestRecord.endDate == null)) {
            this.durationCount++;
            long time = requestRecord.endDate.getTime() - requestRecord.startDate.getTime();
            this.totalDuration += time;
            LOG.debug(FormatHelper.newBuilder("IntermediateStatisticAggregated: ").append(requestRecord.domain).append(" Duration: ").append(time).toString());
        }
        this.firstByteTime += requestRecord.timeFromNetwork;
        this.latency += requestRecord.timeFromCache;
        // Adds the larger of cachedTime and bytesFromCache, so 30 and 20 adds 30; the result is a
        // sum of per-record maxima, not a running maximum.
        this.maxRate += requestRecord.cachedTime > requestRecord.bytesFromCache ? requestRecord.cachedTime : requestRecord.bytesFromCache;
        this.rateSum += requestRecord.cachedTime;
        if (requestRecord.optimized) {
            this.statusCount++;
        }
        if (requestRecord.videoOptimized) {
            this.refererCount++;
        }
        // Counts records where bytesFromCache is positive and cachedTime exceeds it: cachedTime 30
        // with bytesFromCache 20 counts, while bytesFromCache 0 never does.
        if (!(requestRecord.bytesFromCache <= 0 || requestRecord.cachedTime <= requestRecord.bytesFromCache)) {
            this.slowCount++;
        }
        this.videoBytes += requestRecord.uncachedTime;
        this.protectedBytes += requestRecord.bytesEncryptedIn;
        this.bondBytes += requestRecord.bytesEncryptedOut;
        this.networkBytes += requestRecord.bytesPlainIn;
        this.signalLevel += requestRecord.optimizationLevel;
        this.networkAccessBytes += requestRecord.originalLength;
        // Adds the record's serverPort value rather than counting a flag.
        this.throttleCount += requestRecord.serverPort;
        this.connectionBytes += requestRecord.requestCount;
        this.activeBytes += requestRecord.blockedCount;
        if (requestRecord.throttled) {
            this.bondCount++;
        }
        this.signalCount += requestRecord.retryCount;
        if (requestRecord.cached) {
            this.protectedCount++;
        }
        if (requestRecord.flagged) {
            this.cacheableCount++;
        }
        if (requestRecord.pending) {
            this.tunnelCount++;
        }
    }
}
