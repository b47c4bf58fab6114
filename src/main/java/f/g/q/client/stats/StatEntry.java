package f.g.q.client.stats;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.Serializable;

/**
 * Per-request attributes that TrafficCounters reads to choose counters: online, cached and
 * connection type.
 */
public class StatEntry implements Serializable {

    public Boolean online;
    public Boolean cached;
    public String label;
    public String category;
    public String segment;
    public Integer responseCode;
    public String key;
    public String host;
    public String obfuscatedUrl;
    public final ConnectionType connectionType;

    public StatEntry(int responseCode, String key, ConnectionType connectionType) {
        this.responseCode = responseCode;
        this.key = key;
        this.connectionType = connectionType;
    }

    /**
     * Hashes by key only, so a null key throws NullPointerException here, and two entries with the
     * same key hash alike.
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
