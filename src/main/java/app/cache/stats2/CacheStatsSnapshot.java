package app.cache.stats2;

import com.velledex.agent.messaging.model.ConnectionType;

import app.util.FormatHelper;

import java.util.Date;

/**
 * Snapshot of a subset of the cache counters.
 */
public class CacheStatsSnapshot {
    public long date;   //datetime counters were read, in ms
    public long bytesFromCache;
    public ConnectionType connectionType;
    public String host;

    @Override
    public String toString() {
        // Only the date and byte count are printed; connection type and host are left out.
        return FormatHelper.builder("date=").append(new Date(this.date).toString())
                .append(", bytesFromCache=").append(this.bytesFromCache)
                .toString();
    }
}
