/*
 * Statistics row for one source, referrer and date that implements ConnectionStatsView. Add
 * methods accumulate counters, setters fix descriptive fields, and getters expose both. Identity
 * rests only on referrerDomain, statSource and date, so a row's counters can change while the row
 * sits as a key in a hash-based collection. hashCode takes only the date, which stays consistent
 * with that identity. getEffectiveBytes derives a savings figure from three counters instead of
 * reading a stored field. No method synchronizes.
 */
package app.cache.stats2;

import com.velledex.agent.messaging.model.ConnectionType;

import app.prefs.TextUtils2;

public class  ConnectionStats implements ConnectionStatsView {
    /**
     * Zero until a caller assigns it. It is excluded from equals and hashCode, so rows with
     * different ids but the same source, referrer and date compare equal.
     */
    public long id = 0;
    public String statSource;
    public String referrerDomain;
    public int optimizationLevel;
    public String serverRegionHost;
    public int serverRegionPort;
    public long bytesFromCache;
    public long bytesTotal;
    public long cachedRequestTime;
    public long noncachedRequestTime;
    /**
     * Epoch milliseconds stored verbatim. equals compares it exactly, so two timestamps one
     * millisecond apart make different rows.
     */
    public long date;
    public ConnectionType connType;
    /**
     * Kept apart from connType: setActiveNetwork and setConnType each write only their own field.
     */
    public ConnectionType activeNetwork;
    public long originalContentLength;
    public long compressedContentLength;
    public long bytesInNonEncrypted;
    public long bytesOutNonEncrypted;
    public long bytesInEncrypted;
    public long bytesOutEncrypted;
    public long uncompressedBytes;
    /**
     * An int counter fed by addRequestsThrottled, so its total wraps past Integer.MAX_VALUE.
     */
    public int requestsThrottled;
    public long videoSavings;
    public int videoThrottleRate;
    public int protectionLevel;
    public long requests;
    public long requestsBlocked;
    public long securedWifiSessions;
    public long unsecuredWifiSessions;
    public int doubletapWinners;
    /** Sub type of the connection (the aggregator sets it; user_statistics has no column for it). */
    public String connectionSubType;

    public void setConnectionSubType(String connectionSubType) {
        this.connectionSubType = connectionSubType;
    }

    @Override
    public long getBytesOutEncrypted() {
        return bytesOutEncrypted;
    }

    @Override
    public void addDoubletapWinners(int doubletapWinners) {
        this.doubletapWinners += doubletapWinners;
    }

    @Override
    public void addBytesTotal(long bytesTotal) {
        this.bytesTotal += bytesTotal;
    }

    /**
     * This method and addUnsecuredWifiSessions are not part of ConnectionStatsView, and neither
     * are the setters, so only code holding a ConnectionStats can call them.
     */
    public void addSecuredWifiSessions(long securedWifiSessions) {
        this.securedWifiSessions += securedWifiSessions;
    }

    @Override
    public void addBytesInEncrypted(long bytesInEncrypted) {
        this.bytesInEncrypted += bytesInEncrypted;
    }

    public void addUnsecuredWifiSessions(long unSecuredWifiSessions) {
        this.unsecuredWifiSessions += unSecuredWifiSessions;
    }

    public void setActiveNetwork(ConnectionType activeNetwork) {
        this.activeNetwork = activeNetwork;
    }

    public void setConnType(ConnectionType connType) {
        this.connType = connType;
    }

    /**
     * Stores the argument unchanged and does no rounding to a month boundary, so callers must
     * normalize dates themselves for equals to match rows.
     */
    public void setDate(long startOfMonth) {
        this.date = startOfMonth;
    }

    public void setOptimizationLevel(int optimizationLevel) {
        this.optimizationLevel = optimizationLevel;
    }

    public void setProtectionLevel(int protectionLevel) {
        this.protectionLevel = protectionLevel;
    }

    @Override
    public int getOptimizationLevel() {
        return optimizationLevel;
    }

    @Override
    public int getServerRegionPort() {
        return serverRegionPort;
    }

    /**
     * Adds a delta to noncachedRequestTime only; cachedRequestTime is a separate total fed by
     * addCachedRequestTime.
     */
    @Override
    public void addNoncachedRequestTime(long timeInMs) {
        this.noncachedRequestTime += timeInMs;
    }

    @Override
    public long getCachedRequestTime() {
        return cachedRequestTime;
    }

    @Override
    public String getServerRegionHost() {
        return serverRegionHost;
    }

    public void setReferrerDomain(String referrerDomain) {
        this.referrerDomain = referrerDomain;
    }

    @Override
    public long getUncompressedBytes() {
        return uncompressedBytes;
    }

    @Override
    public void addUncompressedBytes(long uncompressedBytes) {
        this.uncompressedBytes += uncompressedBytes;
    }

    public void setServerRegionHost(String regionHost) {
        this.serverRegionHost = regionHost;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getRequests() {
        return requests;
    }

    @Override
    public long getOriginalContentLength() {
        return originalContentLength;
    }

    @Override
    public long getCompressedContentLength() {
        return compressedContentLength;
    }

    public void setServerRegionPort(int regionPort) {
        this.serverRegionPort = regionPort;
    }

    @Override
    public long getBytesFromCache() {
        return bytesFromCache;
    }

    @Override
    public long getBytesTotal() {
        return bytesTotal;
    }

    @Override
    public long getBytesInEncrypted() {
        return bytesInEncrypted;
    }

    @Override
    public int getProtectionLevel() {
        return protectionLevel;
    }

    @Override
    public long getBytesOutNonEncrypted() {
        return bytesOutNonEncrypted;
    }

    @Override
    public long getBytesInNonEncrypted() {
        return bytesInNonEncrypted;
    }

    @Override
    public int getVideoThrottleRate() {
        return videoThrottleRate;
    }

    @Override
    public long getRequestsBlocked() {
        return requestsBlocked;
    }

    @Override
    public int getRequestsThrottled() {
        return requestsThrottled;
    }

    @Override
    public long getSecuredWifiSessions() {
        return securedWifiSessions;
    }

    @Override
    public long getUnsecuredWifiSessions() {
        return unsecuredWifiSessions;
    }

    @Override
    public long getNoncachedRequestTime() {
        return noncachedRequestTime;
    }

    @Override
    public int getDoubletapWinners() {
        return doubletapWinners;
    }

    @Override
    public ConnectionType getConnType() {
        return connType;
    }

    @Override
    public ConnectionType getActiveNetwork() {
        return activeNetwork;
    }

    @Override
    public void addCompressedContentLength(long compressedContentLength) {
        this.compressedContentLength += compressedContentLength;
    }

    @Override
    public void addBytesInNonEncrypted(long bytesInNonEncrypted) {
        this.bytesInNonEncrypted += bytesInNonEncrypted;
    }

    @Override
    public void addBytesOutNonEncrypted(long bytesOutNonEncrypted) {
        this.bytesOutNonEncrypted += bytesOutNonEncrypted;
    }

    @Override
    public void addOriginalContentLength(long originalContentLength) {
        this.originalContentLength += originalContentLength;
    }

    @Override
    public void addRequests(long requests) {
        this.requests += requests;
    }

    @Override
    public void addBytesOutEncrypted(long bytesOutEncrypted) {
        this.bytesOutEncrypted += bytesOutEncrypted;
    }

    public void setStatSource(String statSource) {
        this.statSource = statSource;
    }

    @Override
    public void addRequestsThrottled(int requestsThrottled) {
        this.requestsThrottled += requestsThrottled;
    }

    public void setVideoThrottleRate(int videoThrottleRate) {
        this.videoThrottleRate = videoThrottleRate;
    }

    @Override
    public void addVideoSavings(long videoSavings) {
        this.videoSavings += videoSavings;
    }

    @Override
    public void addRequestsBlocked(long addRequestsBlocked) {
        this.requestsBlocked += addRequestsBlocked;
    }

    @Override
    public long getEffectiveBytes() {
        // Bytes from cache, plus the compression gain clamped at 0, plus video savings. Example:
        // bytesFromCache 100, original 500, compressed 300 and videoSavings 50 give
        // 100+200+50=350. With compressed 600, the negative gain becomes 0, giving 150.
        return bytesFromCache + (originalContentLength - compressedContentLength > 0 ? (originalContentLength - compressedContentLength) : 0) + videoSavings;
    }

    @Override
    public long getVideoSavings() {
        return videoSavings;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public void addBytesFromCache(long bytesFromCache) {
        this.bytesFromCache += bytesFromCache;
    }

    @Override
    public void addCachedRequestTime(long deltaTime) {
        this.cachedRequestTime += deltaTime;
    }

    @Override
    public String getStatSource() {
        return statSource;
    }

    @Override
    public String getReferrerDomain() {
        return referrerDomain;
    }

    @Override
    public boolean equals(Object other) {
        // Uses instanceof, so a subclass instance passes this check unless that subclass overrides
        // equals.
        if(!(other instanceof ConnectionStats)) return false;

        ConnectionStats mothlyStats = (ConnectionStats)other;

        // Counters, id, levels and network types take no part. Only the two strings, each compared
        // through TextUtils2.stringsEqual with its flag set to true, and the exact date decide.
        return TextUtils2.stringsEqual(referrerDomain,mothlyStats.referrerDomain,true) && TextUtils2.stringsEqual(statSource, mothlyStats.statSource,true) &&
                date == mothlyStats.date;
    }

    /**
     * Folds the 64-bit date into 32 bits by XORing its high and low halves, the same mixing
     * Long.hashCode uses. For example, date 0x100000002 gives 1 ^ 2 = 3.
     */
    @Override
    public int hashCode() {
        // Only the date is hashed, since equality requires it to match exactly; the string
        // comparison rules stay in equals and counters do not affect the hash.
        return (int) (date ^ (date >>> 32));
    }

    @Override
    public String toString() {

        // Begins with the runtime simple class name, so a subclass prints its own name.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(": ");
        sb.append("id=").append(id);
        sb.append(", statSource=").append(statSource);
        sb.append(", referrerDomain=").append(referrerDomain);
        sb.append(", optimizationLevel=").append(optimizationLevel);
        sb.append(", serverRegionHost=").append(serverRegionHost);
        sb.append(", serverRegionPort=").append(serverRegionPort);
        sb.append(", bytesFromCache=").append(bytesFromCache);
        sb.append(", bytesTotal=").append(bytesTotal);
        sb.append(", cachedRequestTime=").append(cachedRequestTime);
        sb.append(", noncachedRequestTime=").append(noncachedRequestTime);
        sb.append(", date=").append(date);
        sb.append(", connType=").append(connType);
        // Several labels differ from the field names: the two content lengths print with a
        // FromNetwork suffix, so log readers must match these labels and not the field names.
        sb.append(", originalContentLengthFromNetwork=").append(originalContentLength);
        sb.append(", compressedContentLengthFromNetwork=").append(compressedContentLength);
        sb.append(", bytesInNonEncrypted=").append(bytesInNonEncrypted);
        sb.append(", bytesOutNonEcrypted=").append(bytesOutNonEncrypted);
        sb.append(", bytesInEncrypted=").append(bytesInEncrypted);
        sb.append(", bytesOutEncrypted=").append(bytesOutEncrypted);
        sb.append(", requestsThrottled=").append(requestsThrottled);
        sb.append(", videoSavings=").append(videoSavings);
        sb.append(", videoThrottleRate=").append(videoThrottleRate);
        sb.append(", protectionLevel=").append(protectionLevel);
        sb.append(", requests=").append(requests);
        sb.append(", requestsBlocked=").append(requestsBlocked);
        sb.append(", securedWifiSessions=").append(securedWifiSessions);
        sb.append(", unSecuredWifiSessions=").append(unsecuredWifiSessions);
        sb.append(", activeNetwork=").append(activeNetwork);
        sb.append(", doubletapWinners=").append(doubletapWinners);

        // uncompressedBytes and connectionSubType are not included in this text.
        return sb.toString();
    }
}
