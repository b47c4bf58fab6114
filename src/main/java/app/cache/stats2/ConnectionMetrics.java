/*
 * Mutable accumulator of network, cache, security and timing metrics, held in public fields. The
 * add methods fold a signed delta into a running total with +=, so callers report increments and a
 * negative argument lowers a total. The set methods replace descriptive values such as host,
 * region, port, levels and network types, and the last call wins. Fields with no method are
 * changed by direct assignment. Nothing here synchronizes, so concurrent writers must coordinate
 * themselves, and no method resets the totals.
 */
package app.cache.stats2;

import app.logging.LoggerProvider;
import com.velledex.agent.messaging.model.ConnectionType;

import org.slf4j.Logger;

/**
 * Accumulator for network request metrics.
 */
public class ConnectionMetrics {

    /**
     * Static, so one logger serves every instance; it is built at class initialization from
     * LoggerProvider.INSTANCE's factory and named after this class's fully qualified name.
     */
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(ConnectionMetrics.class.getName());

    /**
     * Zero means unset until a caller assigns it directly, because no method in this class writes
     * it.
     */
    public long startTime = 0;
    public String statSource;
    public String referrerDomain;
    public String protectionId;
    /**
     * Independent of connectionType further down: setConnType writes only this field and
     * setConnectionType only that one, so a reader must use the field its writer fills.
     */
    public ConnectionType connType;
    public String serverRegion;
    public String serverHost;
    public boolean secure;
    public boolean cacheEnabled;
    public int optimizationLevel;
    public String userAgent;
    public int proxyPort;
    public long contentLength;
    public long compressedLength;
    public long requests;
    public long sessionsTotal;
    public long proxyBytes;
    public long bytesInCache;
    public long cachedRequestTime;
    public long sessionBytes;
    public long cacheHits;
    public long networkBytes;
    public long securedSessions;
    public long bytesOutNonEncrypted;
    public long noncachedRequestTime;
    public long originalContentLength;
    public long bytesOutCached;
    public long bytesOutSecured;
    public long cacheMisses;
    public long networkTime;
    public long unsecuredSessions;
    public long bytesTotal;
    public long videoSavings;
    public long delayTime;
    public long unsecuredWifiSessions;
    public long unsecuredWifi;
    public long connectTime;
    public long socketTime;
    public long retryTotal;
    public long requestTimeouts;
    public long lookupTime;
    public long dnsTime;
    public long sslTime;
    public long requestsTotal;
    public long securedWifi;
    public long originalBytes2;
    public long cachedBytes2;
    public long bytesInSecured;
    public long downloadBytes;
    public long uploadBytes;
    public long redirectTime;
    public long ttfb;
    public long activeNetworkTime;
    public long pingTime;
    public long connectionTimeMillis;
    public long pingCount;
    public long blockedRequests;
    public long cachedBytesTotal;
    public long throttleTime;
    public long bytesInNonEncrypted;
    public long securedWifiSessions;
    public long cachedRequests;
    public long savedBytes;
    public long bytesInEncrypted;
    public long dataSaved;
    public long videoBytes;
    public long handshakeCount;
    public long responseBytes;
    public long bytesFromCache;
    /**
     * An int, unlike most counters here, so addDoubletapWinners wraps past Integer.MAX_VALUE
     * instead of widening; errorCount behaves the same way.
     */
    public int doubletapWinners;
    public long requestsBlocked;
    public int cdnCount;
    public long networkBytes2;
    public int queueDepth;
    public int protectionLevel;
    public ConnectionType connectionType;
    public int errorCount;
    public int redirectCount;
    public int dnsLookups;
    public int videoThrottleRate;
    public long originalBytes;
    public long requestsCompleted;
    public long cachedResponseTime;
    public long uploadTime;
    public long bytesOutEncrypted;
    public long downloadTime;
    public String lastHost;
    public String lastUrl;
    public String lastReferrer;
    public long cachedBytes;

    /**
     * Takes a delta, not a total: starting from 0, calls with 3 and then 4 leave securedSessions
     * at 7.
     */
    public void addSecuredSessions(long totalSecuredSessions) {
        this.securedSessions += totalSecuredSessions;
    }

    public void addCachedBytesTotal(long cachedBytes) {
        this.cachedBytesTotal += cachedBytes;
    }

    public void addDoubletapWinners(int totalDoubletapWinners) {
        this.doubletapWinners += totalDoubletapWinners;
    }

    /**
     * Touches only noncachedRequestTime; cachedRequestTime grows through addCachedRequestTime, and
     * the two totals never mix.
     */
    public void addNoncachedRequestTime(long deltaTime) {
        noncachedRequestTime += deltaTime;
    }

    public void addRequestsBlocked(long requestsBlocked) {
        this.requestsBlocked += requestsBlocked;
    }

    /**
     * Overwrites the field rather than accumulating; connType is left unchanged.
     */
    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setVideoThrottleRate(int videoThrottleRate) {
        this.videoThrottleRate = videoThrottleRate;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setConnType(ConnectionType connType) {
        this.connType = connType;
    }

    public void setStatSource(String source) {
        this.statSource = source;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setServerRegion(String region) {
        this.serverRegion = region;
    }

    public void setOptimizationLevel(int optimizationLevel) {
        this.optimizationLevel = optimizationLevel;
    }

    public void setProtectionLevel(int protectionLevel) {
        this.protectionLevel = protectionLevel;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * The value is stored as given with no range check, so 0 or a negative port is kept.
     */
    public void setProxyPort(int agentPort) {
        this.proxyPort = agentPort;
    }

    public void setDnsLookups(int localDnsLookups) {
        this.dnsLookups = localDnsLookups;
    }

    public void setReferrerDomain(String referrer) {
        this.referrerDomain = referrer;
    }

    public void setProtectionId(String storedServerId) {
        this.protectionId = storedServerId;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setQueueDepth(int queueDepth) {
        this.queueDepth = queueDepth;
    }

    public void addRequests(long requests) {
        this.requests += requests;
    }

    public void addUnsecuredSessions(long totalUnsecuredSessions) {
        this.unsecuredSessions += totalUnsecuredSessions;
    }

    public void addCachedRequestTime(long deltaTime) {
        this.cachedRequestTime += deltaTime;
    }

    /**
     * Adds to sessionBytes; no field is named after effective bytes, so read sessionBytes to see
     * what this method has gathered.
     */
    public void addEffectiveBytes(long sessionBytes) {
        this.sessionBytes += sessionBytes;
    }

    public void addVideoSavings(long bytes) {
        this.videoSavings += bytes;
    }

    public void addCompressedLength(long compressedLength) {
        this.compressedLength += compressedLength;
    }

    public void addProxyBytes(long bytesProxied) {
        this.proxyBytes += bytesProxied;
    }

    public void addNetworkTime(long deltaTime) {
        this.networkTime += deltaTime;
    }

    public void addBytesInCache(long bytes) {
        this.bytesInCache += bytes;
    }

    public void addBytesTotal(long bytesTotal) {
        this.bytesTotal += bytesTotal;
    }

    public void addSessionsTotal(long totalSessions) {
        this.sessionsTotal += totalSessions;
    }

    public void addSecuredWifiSessions(long securedWifiSessions) {
        this.securedWifiSessions += securedWifiSessions;
    }

    public void addSavedBytes(long bytesSaved) {
        this.savedBytes += bytesSaved;
    }

    public void addCachedRequests(long cachedRequests) {
        this.cachedRequests += cachedRequests;
    }

    public void addCachedResponseTime(long cachedResponseTime) {
        this.cachedResponseTime += cachedResponseTime;
    }

    /**
     * Updates cachedBytes, not the similarly named cacheBytes field declared near the end of the
     * class.
     */
    public void addCacheBytes(long cacheBytes) {
        this.cachedBytes += cacheBytes;
    }

    public void addErrorCount(int errorCount) {
        this.errorCount += errorCount;
    }

    public void addBytesOutNonEncrypted(long bytesOutNonEncrypted) {
        this.bytesOutNonEncrypted += bytesOutNonEncrypted;
    }

    public void addBytesOutEncrypted(long bytesOutEncrypted) {
        this.bytesOutEncrypted += bytesOutEncrypted;
    }

    public void addBytesOutSecured(long bytesOutSecured) {
        this.bytesOutSecured += bytesOutSecured;
    }

    public void addCacheMisses(long cacheMisses) {
        this.cacheMisses += cacheMisses;
    }

    public void addBytesInEncrypted(long bytesInEncrypted) {
        this.bytesInEncrypted += bytesInEncrypted;
    }

    public void addOriginalBytes(long originalBytes) {
        this.originalBytes += originalBytes;
    }

    public void addBytesInNonEncrypted(long bytesInNonEncrypted) {
        this.bytesInNonEncrypted += bytesInNonEncrypted;
    }

    public void addCacheHits(long cacheHits) {
        this.cacheHits += cacheHits;
    }

    /**
     * Adds to networkBytes only; networkBytes2 is a separate field that this method leaves
     * unchanged.
     */
    public void addNetworkBytes(long bytesFetched) {
        this.networkBytes += bytesFetched;
    }

    // Counters that the domain statistic DAO and mapper read and write; nothing held them.
    public long bytesOutTotal;
    /**
     * Separate from cachedBytes, which addCacheBytes updates; like the fields around it, this one
     * changes only by direct assignment.
     */
    public long cacheBytes;
    public long totalRequests;
    public long serverLatency;
    public long requestsThrottled;
    public long doubletapConnections;
    public long lastPostDoubletappedConnections;
}
