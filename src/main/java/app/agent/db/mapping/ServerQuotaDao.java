package app.agent.db.mapping;

import app.logging.LoggerProvider;
import f.g.q.j.database.ServerQuotaDaoContract;
import f.g.q.j.database.ServerQuotaStore;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowValues;

import java.sql.SQLException;

import org.slf4j.Logger;

public class ServerQuotaDao extends AbstractSqlDao implements ServerQuotaDaoContract, ServerQuotaStore {
    public static final Logger LOG;
    public final Object lock;

    static {
        LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ServerQuotaDao.class.getSimpleName());
    }

    public ServerQuotaDao(ConnectionProvider connection) {
        super(connection);
        this.lock = new Object();
    }

    /** The quota left, as the table's single row holds it. */
    @Override
    public long getServerQuota() throws SQLException {
        this.flush();
        try {
            Long quota = this.connection.queryRequired("select quota_remaining from server_quota_tracking",
                    new QuotaRemainingMapper(this));
            return quota == null ? 0L : quota.longValue();
        } finally {
            this.close();
        }
    }

    /**
     * The update has no where clause, so it writes every row; the table is expected to hold
     * exactly one.
     */
    @Override
    public void setServerQuota(long quota) throws SQLException {
        this.flush();
        try {
            LOG.debug("Setting server quota: {}", Long.valueOf(quota));
            RowValues values = new RowValues();
            values.types.put("quota_remaining", Long.class);
            values.values.put("quota_remaining", quota);
            int updated;
            // The lock serialises quota writes made through this DAO instance.
            synchronized (this.lock) {
                updated = this.connection.update("server_quota_tracking", values, null, null);
            }
            if(updated == 0) {
                LOG.error("Server quota table missing row");
            }
            else {
                LOG.debug("Updated server quota: {}", Long.valueOf(quota));
            }
        }
        finally {
            // Closes even on failure, matching the flush at the start.
            this.close();
        }
    }
}
