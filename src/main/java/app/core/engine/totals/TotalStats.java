package app.core.engine.totals;

/**
 * The totals row of the statistics list: request, byte, event and savings counts summed over all
 * domains.
 */
public class TotalStats {
    /**
     * Every counter is a plain mutable long that starts at 0, with no synchronization. Adding rows
     * from several threads needs outside locking.
     */
    public long totalCount;
    public long activeCount;
    public long fileCount;
    public long httpBytes;
    public long httpsBytes;
    public long primaryTotal;
    public long primaryCached;
    public long secondaryTotal;
    public long secondaryCached;
    public long tertiaryTotal;
    public long tertiaryCached;
    public long networkBytes;
    public long cacheBytes;
    public long eventCount;
    public long eventDuration;
    public long hitCount;
    public long hitsFromCache;
    public long originalBytes;
    public long reducedBytes;
    public long throttledRequests;
    public long videoBytesSaved;
}
