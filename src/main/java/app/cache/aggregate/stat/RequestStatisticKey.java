/*
 * Value key that groups request records for request-level aggregation. The constructor copies
 * twenty-one fields from a RequestRecord and truncates the creation time to its day. equals and
 * hashCode compare and hash all twenty-one, so records fold into one aggregate only when every
 * copied field matches and they fall on the same day. The hash is computed on first use and
 * cached, and toString prints every field plus that cached hash.
 */
package app.cache.aggregate.stat;

import com.velledex.agent.messaging.model.ConnectionType;

import app.util.EqualsBuilder;
import app.util.HashBuilder;
import app.traffic.NetUtils;
import app.traffic.RequestRecord;
import app.util.FormatHelper;

public class RequestStatisticKey {
    /**
     * Filled on the first hashCode call, so toString shows null until then. All hashed fields are
     * final, so the cached value stays valid.
     */
    public Integer cachedHash = null;
    public final ConnectionType activeNetwork;
    public final boolean cacheable;
    public final boolean chunked;
    public final ConnectionType connectionType;
    public final String connectionSubType;
    public final String domain;
    public final boolean domainCached;
    /**
     * Holds the record's clientName.
     */
    public final String statSource;
    public final String statSourceName;
    public final boolean tunnelled;
    public final String operatingMode;
    public final int optimizationLevel;
    /**
     * Holds the record's method value, not a referer.
     */
    public final String refererDomain;
    public final String serverRegionHost;
    public final int serverRegionPort;
    /**
     * Day-truncated creation time, so records from different hours of one day can share a key.
     */
    public final long timestamp;
    /**
     * Holds the record's savings value, so records with different savings never share a key.
     */
    public final long networkAccessPointId;
    public final int protectionLevel;
    public final int signalLevel;
    public final int videoThrottleRate;
    public final int bondMode;

    /**
     * Field names do not match their sources: statSourceName takes protocol, tunnelled takes
     * compressed, operatingMode takes networkName, domainCached takes wifi, connectionSubType
     * takes ssid, optimizationLevel takes statusCode, serverRegionHost takes referer,
     * serverRegionPort takes port, cacheable takes encrypted, chunked takes secured,
     * videoThrottleRate takes serverPort, protectionLevel takes compressionLevel, activeNetwork
     * takes lastConnectionType, and bondMode takes bondingMode.
     */
    public RequestStatisticKey(RequestRecord requestRecord) {
        this.domain = requestRecord.domain;
        this.statSource = requestRecord.clientName;
        this.statSourceName = requestRecord.protocol;
        this.refererDomain = requestRecord.method;
        this.tunnelled = requestRecord.compressed;
        this.operatingMode = requestRecord.networkName;
        this.domainCached = requestRecord.wifi;
        this.connectionType = requestRecord.connectionType;
        this.connectionSubType = requestRecord.ssid;
        this.optimizationLevel = requestRecord.statusCode;
        this.serverRegionHost = requestRecord.referer;
        this.serverRegionPort = requestRecord.port;
        // Without day truncation, records made at different times of the same day would no longer
        // merge into one aggregate.
        this.timestamp = NetUtils.truncateToDay(requestRecord.createdAt);
        this.cacheable = requestRecord.encrypted;
        this.chunked = requestRecord.secured;
        this.videoThrottleRate = requestRecord.serverPort;
        this.protectionLevel = requestRecord.compressionLevel;
        this.networkAccessPointId = requestRecord.savings;
        this.activeNetwork = requestRecord.lastConnectionType;
        this.signalLevel = requestRecord.signalLevel;
        this.bondMode = requestRecord.bondingMode;
    }

    /**
     * Each accessor returns the field copied in the constructor, so its meaning follows the record
     * field mapped there, not the accessor's name.
     */
    public ConnectionType getActiveNetwork() {
        return this.activeNetwork;
    }

    public int getBondMode() {
        return this.bondMode;
    }

    public String getConnectionSubType() {
        return this.connectionSubType;
    }

    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public String getDomain() {
        return this.domain;
    }

    /**
     * Returns the record's savings value.
     */
    public long getNetworkAccessPointId() {
        return this.networkAccessPointId;
    }

    public String getOperatingMode() {
        return this.operatingMode;
    }

    /**
     * Returns the record's statusCode.
     */
    public int getOptimizationLevel() {
        return this.optimizationLevel;
    }

    public int getProtectionLevel() {
        return this.protectionLevel;
    }

    /**
     * Returns the record's method.
     */
    public String getRefererDomain() {
        return this.refererDomain;
    }

    /**
     * Returns the record's referer.
     */
    public String getServerRegionHost() {
        return this.serverRegionHost;
    }

    public int getServerRegionPort() {
        return this.serverRegionPort;
    }

    public int getSignalLevel() {
        return this.signalLevel;
    }

    public String getStatSource() {
        return this.statSource;
    }

    public String getStatSourceName() {
        return this.statSourceName;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Returns the record's serverPort.
     */
    public int getVideoThrottleRate() {
        return this.videoThrottleRate;
    }

    /**
     * Returns the record's secured flag.
     */
    public boolean isChunked() {
        return this.chunked;
    }

    /**
     * Returns the record's encrypted flag.
     */
    public boolean isCacheable() {
        return this.cacheable;
    }

    /**
     * Returns the record's wifi flag.
     */
    public boolean isDomainCached() {
        return this.domainCached;
    }

    /**
     * Returns the record's compressed flag.
     */
    public boolean isTunnelled() {
        return this.tunnelled;
    }

    @Override
    public String toString() {
        // The label reads RequestStatisticAggregateKey and chunked is printed under
        // bytesInFromNetworkChunkedProcessed. The printed hashCode is the cached one, which is
        // null until hashCode has run.
        StringBuilder append = FormatHelper.newBuilder("RequestStatisticAggregateKey{domain='").append(this.domain).append('\'').append(", statSource='").append(this.statSource).append('\'').append(", statSourceName='").append(this.statSourceName).append('\'').append(", refererDomain='").append(this.refererDomain).append('\'').append(", isTunnelled=").append(this.tunnelled).append(", operatingMode='").append(this.operatingMode).append('\'').append(", isDomainCached=").append(this.domainCached).append(", connectionType=").append(this.connectionType).append(", connectionSubType='").append(this.connectionSubType).append('\'').append(", optimizationLevel=").append(this.optimizationLevel).append(", serverRegionHost='").append(this.serverRegionHost).append('\'').append(", serverRegionPort=").append(this.serverRegionPort).append(", timestamp=").append(this.timestamp).append(", cacheable=").append(this.cacheable).append(", bytesInFromNetworkChunkedProcessed=").append(this.chunked).append(", videoThrottleRate=").append(this.videoThrottleRate).append(", protectionLevel=").append(this.protectionLevel).append(", networkAccessPointId=").append(this.networkAccessPointId).append(", activeNetwork=").append(this.activeNetwork).append(", signalLevel=").append(this.signalLevel).append(", bondMode=").append(this.bondMode).append(", hashCode=").append(this.cachedHash).append('}');
        return append.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // An exact class check, so a subclass instance never equals a RequestStatisticKey.
        if (obj.getClass() != RequestStatisticKey.class) {
            return false;
        }
        RequestStatisticKey requestStatisticKey = (RequestStatisticKey) obj;
        // equals and hashCode must cover the same fields, or equal keys could hash differently.
        // Adding a field means changing the constructor, equals, hashCode and toString together.
        EqualsBuilder equalityBuilder = new EqualsBuilder();
        equalityBuilder.append(this.domain, requestStatisticKey.domain);
        equalityBuilder.append(this.statSource, requestStatisticKey.statSource);
        equalityBuilder.append(this.statSourceName, requestStatisticKey.statSourceName);
        equalityBuilder.append(this.refererDomain, requestStatisticKey.refererDomain);
        equalityBuilder.append(this.tunnelled, requestStatisticKey.tunnelled);
        equalityBuilder.append(this.operatingMode, requestStatisticKey.operatingMode);
        equalityBuilder.append(this.domainCached, requestStatisticKey.domainCached);
        equalityBuilder.append(this.connectionType, requestStatisticKey.connectionType);
        equalityBuilder.append(this.connectionSubType, requestStatisticKey.connectionSubType);
        equalityBuilder.append(this.optimizationLevel, requestStatisticKey.optimizationLevel);
        equalityBuilder.append(this.serverRegionHost, requestStatisticKey.serverRegionHost);
        equalityBuilder.append(this.serverRegionPort, requestStatisticKey.serverRegionPort);
        equalityBuilder.append(this.timestamp, requestStatisticKey.timestamp);
        equalityBuilder.append(this.cacheable, requestStatisticKey.cacheable);
        equalityBuilder.append(this.chunked, requestStatisticKey.chunked);
        equalityBuilder.append(this.videoThrottleRate, requestStatisticKey.videoThrottleRate);
        equalityBuilder.append(this.protectionLevel, requestStatisticKey.protectionLevel);
        equalityBuilder.append(this.networkAccessPointId, requestStatisticKey.networkAccessPointId);
        equalityBuilder.append(this.activeNetwork, requestStatisticKey.activeNetwork);
        equalityBuilder.append(this.signalLevel, requestStatisticKey.signalLevel);
        equalityBuilder.append(this.bondMode, requestStatisticKey.bondMode);
        return equalityBuilder.isEqual;
    }

    @Override
    public int hashCode() {
        if (this.cachedHash == null) {
            // The builder's total is stored in cachedHash, so later calls return it without
            // rehashing.
            HashBuilder hashBuilder = new HashBuilder(17, 37);
            hashBuilder.append(this.domain);
            hashBuilder.append(this.statSource);
            hashBuilder.append(this.statSourceName);
            hashBuilder.append(this.refererDomain);
            hashBuilder.append(this.tunnelled);
            hashBuilder.append(this.operatingMode);
            hashBuilder.append(this.domainCached);
            hashBuilder.append(this.connectionType);
            hashBuilder.append(this.connectionSubType);
            hashBuilder.append(this.optimizationLevel);
            hashBuilder.append(this.serverRegionHost);
            hashBuilder.append(this.serverRegionPort);
            hashBuilder.append(this.timestamp);
            hashBuilder.append(this.cacheable);
            hashBuilder.append(this.chunked);
            hashBuilder.append(this.videoThrottleRate);
            hashBuilder.append(this.protectionLevel);
            hashBuilder.append(this.networkAccessPointId);
            hashBuilder.append(this.activeNetwork);
            hashBuilder.append(this.signalLevel);
            hashBuilder.append(this.bondMode);
            this.cachedHash = hashBuilder.total;
        }
        return this.cachedHash.intValue();
    }
}
