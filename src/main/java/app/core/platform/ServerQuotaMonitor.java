package app.core.platform;

import app.cache.usage.QuotaTracker;
import app.logging.LoggerProvider;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.ServerQuotaStore;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * The data usage monitor: the server-granted quota left, read once from the data usage database
 * (server_quota_tracking), counted down in memory as the proxy forwards bytes, and written back
 * when it is set or flushed (the aggregation pass flushes it).
 */
public class ServerQuotaMonitor implements QuotaTracker {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ServerQuotaMonitor.class.getSimpleName());

    public final DaoProvider dataSources;

    /** The quota held in memory; null until it is first read from the database. */
    public Long remaining;

    /** Whether the memory holds a count the database has not had yet. */
    public boolean dirty;

    public ServerQuotaMonitor(DaoProvider dataSources) {
        this.dataSources = dataSources;
    }

    public final ServerQuotaStore store() {
        return dataSources.getDeviceDao();
    }

    @Override
    public synchronized long getQuotaRemaining() throws SQLException {
        if (remaining == null) {
            // The database is read once; after that only setQuotaRemaining replaces the memory
            // value.
            remaining = store().getServerQuota();
        }
        return remaining;
    }

    @Override
    public synchronized void setQuotaRemaining(long quota) throws SQLException {
        // The database is written before memory, so a failed write leaves the old value and dirty
        // state as they were.
        store().setServerQuota(quota);
        remaining = quota;
        dirty = false;
    }

    /** Never goes below zero. */
    @Override
    public synchronized long adjustQuotaRemaining(long delta) throws SQLException {
        // The result is clamped at zero, e.g. 100 left with a delta of -250 gives 0.
        long value = Math.max(0L, getQuotaRemaining() + delta);
        // An unchanged value leaves dirty as it was, so flush writes nothing new.
        if (value != remaining) {
            remaining = value;
            dirty = true;
        }
        return value;
    }

    @Override
    public synchronized void flush() throws SQLException {
        // If the write throws, dirty stays true and the next flush tries again.
        if (dirty && remaining != null) {
            LOG.debug("Writing server quota: {}", remaining);
            store().setServerQuota(remaining);
            dirty = false;
        }
    }
}
