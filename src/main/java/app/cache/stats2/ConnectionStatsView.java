/*
 * Contract for a statistics row, with getters for identity fields, levels, region and counters,
 * and add methods that raise counters by a delta. There are no setters, so code typed to this
 * interface can grow totals but cannot change source, referrer, date, levels or network types.
 * ConnectionStats implements it.
 */
package app.cache.stats2;

import com.velledex.agent.messaging.model.ConnectionType;

public interface ConnectionStatsView {
    int getOptimizationLevel();
    int getServerRegionPort();
    void addNoncachedRequestTime(long timeInMs);
    long getCachedRequestTime();

    String getServerRegionHost();

    long getUncompressedBytes();

    void addUncompressedBytes(long bytes);

    long getRequests();

    long getOriginalContentLength();

    long getCompressedContentLength();

    long getBytesFromCache();

    long getBytesTotal();

    long getBytesInEncrypted();

    long getBytesOutEncrypted();

    long getBytesOutNonEncrypted();

    long getBytesInNonEncrypted();

    int getVideoThrottleRate();

    long getRequestsBlocked();

    int getRequestsThrottled();

    int getProtectionLevel();

    long getSecuredWifiSessions();

    long getUnsecuredWifiSessions();

    long getNoncachedRequestTime();

    int getDoubletapWinners();

    ConnectionType getConnType();
    ConnectionType getActiveNetwork();

    String getStatSource();
    String getReferrerDomain();
    void addOriginalContentLength(long length);

    void addCompressedContentLength(long compressedLength);

    void addBytesInNonEncrypted(long bytesIn);

    void addBytesOutNonEncrypted(long totalOut);

    void addBytesInEncrypted(long totalIn);

    void addRequests(long requests);

    void addBytesTotal(long bytesTotal);

    void addBytesOutEncrypted(long totalOut);

    void addRequestsThrottled(int requestsThrottled);

    void addDoubletapWinners(int doubletapWinners);

    void addVideoSavings(long videoSavings);

    void addRequestsBlocked(long requestsBlocked);

    void addCachedRequestTime(long deltaTime);

    /**
     * Has no matching add method in this interface; in ConnectionStats it is computed from the
     * cache, compression and video savings counters.
     */
    long getEffectiveBytes();

    long getId();

    long getVideoSavings();

    long getDate();

    void addBytesFromCache(long bytesFromCache);

}
