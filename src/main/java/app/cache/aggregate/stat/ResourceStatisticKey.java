/*
 * Key that groups encrypted request records for resource-level aggregation. It copies fewer fields
 * than RequestStatisticKey and adds a resource string that is trimmed and lowercased before going
 * through Base64Util.parse and format, so resources that differ only in case or surrounding
 * whitespace share a key. equals and hashCode cover all thirteen stored fields, and the hash is
 * cached after first use.
 */
package app.cache.aggregate.stat;

import com.velledex.agent.messaging.model.ConnectionType;

import app.util.EqualsBuilder;
import app.util.HashBuilder;
import app.traffic.NetUtils;
import app.traffic.RequestRecord;
import app.prefs.Base64Util;

import java.util.regex.Pattern;

public class ResourceStatisticKey {
    /**
     * Filled on the first hashCode call and returned from then on.
     */
    public Integer cachedHash = null;
    public final boolean cacheable;
    public final ConnectionType connectionType;
    public long bytesOut;
    /**
     * Holds the record's savings value, so it splits keys the same way networkAccessPointId does
     * in RequestStatisticKey.
     */
    public final String domain;
    public final boolean domainCached;
    public final String statSource;
    public final boolean tunnelled;
    public final String operatingMode;
    public final int optimizationLevel;
    /**
     * Holds the normalized resource string, not a referer.
     */
    public final String refererDomain;
    public final String serverRegionHost;
    public int serverRegionPort;
    public final long timestamp;

    public ResourceStatisticKey(RequestRecord requestRecord) {
        this.domain = requestRecord.domain;
        this.statSource = requestRecord.clientName;
        // Trim and lowercase run first, so " /A " and "/a" pass the same string to
        // Base64Util.parse; a null resource throws NullPointerException here.
        this.refererDomain = Base64Util.format(Base64Util.parse(requestRecord.resource.trim().toLowerCase()));
        this.tunnelled = requestRecord.compressed;
        this.operatingMode = requestRecord.networkName;
        this.domainCached = requestRecord.wifi;
        this.connectionType = requestRecord.connectionType;
        this.optimizationLevel = requestRecord.statusCode;
        this.serverRegionHost = requestRecord.referer;
        this.serverRegionPort = requestRecord.port;
        this.timestamp = NetUtils.truncateToDay(requestRecord.createdAt);
        // Comes from encrypted; DomainAggregator builds these keys only for encrypted records, so
        // every key in its resource map has this set to true.
        this.cacheable = requestRecord.encrypted;
        this.bytesOut = requestRecord.savings;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // An exact class check, so a subclass instance never equals a ResourceStatisticKey.
        if (obj.getClass() != ResourceStatisticKey.class) {
            return false;
        }
        ResourceStatisticKey resourceStatisticKey = (ResourceStatisticKey) obj;
        EqualsBuilder equalityBuilder = new EqualsBuilder();
        equalityBuilder.append(this.domain, resourceStatisticKey.domain);
        equalityBuilder.append(this.statSource, resourceStatisticKey.statSource);
        equalityBuilder.append(this.refererDomain, resourceStatisticKey.refererDomain);
        equalityBuilder.append(this.tunnelled, resourceStatisticKey.tunnelled);
        equalityBuilder.append(this.operatingMode, resourceStatisticKey.operatingMode);
        equalityBuilder.append(this.domainCached, resourceStatisticKey.domainCached);
        equalityBuilder.append(this.connectionType, resourceStatisticKey.connectionType);
        equalityBuilder.append(this.optimizationLevel, resourceStatisticKey.optimizationLevel);
        equalityBuilder.append(this.serverRegionHost, resourceStatisticKey.serverRegionHost);
        equalityBuilder.append(this.serverRegionPort, resourceStatisticKey.serverRegionPort);
        equalityBuilder.append(this.timestamp, resourceStatisticKey.timestamp);
        equalityBuilder.append(this.cacheable, resourceStatisticKey.cacheable);
        equalityBuilder.append(this.bytesOut, resourceStatisticKey.bytesOut);
        return equalityBuilder.isEqual;
    }

    @Override
    public int hashCode() {
        // The hash is computed from the field values at first use and reused on every later call.
        if (this.cachedHash == null) {
            HashBuilder hashBuilder = new HashBuilder(17, 37);
            hashBuilder.append(this.domain);
            hashBuilder.append(this.statSource);
            hashBuilder.append(this.refererDomain);
            hashBuilder.append(this.tunnelled);
            hashBuilder.append(this.operatingMode);
            hashBuilder.append(this.domainCached);
            hashBuilder.append(this.connectionType);
            hashBuilder.append(this.optimizationLevel);
            hashBuilder.append(this.serverRegionHost);
            hashBuilder.append(this.serverRegionPort);
            hashBuilder.append(this.timestamp);
            hashBuilder.append(this.cacheable);
            hashBuilder.append(this.bytesOut);
            this.cachedHash = hashBuilder.total;
        }
        return this.cachedHash.intValue();
    }
}
