/*
 * Hashable key made of a domain name, a timestamp truncated to its day, and a connection type.
 * equals and hashCode compare and hash these three fields, so two keys for the same domain and
 * type anywhere within one day are equal. The hash is computed once and then cached.
 */
package app.cache.aggregate.stat;

import com.velledex.agent.messaging.model.ConnectionType;

import app.util.EqualsBuilder;
import app.util.HashBuilder;
import app.traffic.NetUtils;

public class ConnectionKey {
    /**
     * Filled lazily by hashCode; the hashed fields are final, so the cached value stays valid.
     */
    public Integer cachedHash = null;
    public final String name;
    public final long timestamp;
    public final ConnectionType connectionType;

    public ConnectionKey(String domain, long timestamp, ConnectionType connectionType, String connectionSubType) {
        this.name = domain;
        // Truncation means equality works per day: two events a few hours apart on the same day
        // produce equal keys.
        this.timestamp = NetUtils.truncateToDay(timestamp);
        this.connectionType = connectionType;
    }

    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public String getName() {
        return this.name;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // An exact class check rather than instanceof, so an instance of a subclass never equals a
        // ConnectionKey.
        if (obj.getClass() != ConnectionKey.class) {
            return false;
        }
        ConnectionKey connectionKey = (ConnectionKey) obj;
        EqualsBuilder equalityBuilder = new EqualsBuilder();
        equalityBuilder.append(this.name, connectionKey.name);
        equalityBuilder.append(this.timestamp, connectionKey.timestamp);
        equalityBuilder.append(this.connectionType, connectionKey.connectionType);
        return equalityBuilder.isEqual;
    }

    @Override
    public int hashCode() {
        if (this.cachedHash == null) {
            HashBuilder hashBuilder = new HashBuilder(17, 37);
            hashBuilder.append(this.name);
            hashBuilder.append(this.timestamp);
            hashBuilder.append(this.connectionType);
            this.cachedHash = hashBuilder.total;
        }
        return this.cachedHash.intValue();
    }
}
