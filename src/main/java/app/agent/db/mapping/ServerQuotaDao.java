/*
 * Stores the server-granted remaining quota in server_quota_tracking and keeps network access
 * point rows in network_access_point. Both quota methods call flush before touching the table and
 * close in a finally block, so close runs even when the query or update throws. setServerQuota
 * updates every row of the quota table with no where clause, never inserts, and logs an error when
 * no row exists. Access points are looked up by BSSID and SSID and inserted when absent;
 * updateGpsLocation fills in their position later.
 */
package app.agent.db.mapping;

import app.cache.stats2.LabelledScore;
import app.logging.LoggerProvider;
import f.g.q.j.database.ServerQuotaDaoContract;
import f.g.q.j.database.ServerQuotaStore;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowValues;

import java.sql.SQLException;

import org.slf4j.Logger;

public class ServerQuotaDao extends AbstractSqlDao implements ServerQuotaDaoContract, ServerQuotaStore, NetworkAccessPointDao {
    public static final Logger LOG;
    /**
     * Guards setServerQuota's update on this instance, so concurrent callers write one after
     * another. No other method here takes this lock.
     */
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
            // A null mapped value reads as a quota of 0.
            return quota == null ? 0L : quota.longValue();
        } finally {
            this.close();
        }
    }

    @Override
    public void setServerQuota(long quota) throws SQLException {
        this.flush();
        try {
            LOG.debug("Setting server quota: {}", Long.valueOf(quota));
            RowValues values = new RowValues();
            values.types.put("quota_remaining", Long.class);
            values.values.put("quota_remaining", quota);
            int updated;
            synchronized (this.lock) {
                // A null where clause updates all rows, which the store treats as its single
                // tracking row.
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
            this.close();
        }
    }

    /** The row's id is the rank and its latitude the score (0.0 while no position is stored). */
    @Override
    public LabelledScore findOrCreateAccessPoint(String bssid, String ssid, String wifiInfo) throws SQLException {
        // Reads the id and latitude of the first row whose network_access_point_id is the BSSID
        // and whose network_id is the SSID.
        LabelledScore accessPoint = this.connection.queryFirst(
                "select _id, latitude from network_access_point where network_access_point_id=? and network_id=?",
                new String[] {bssid, ssid}, row -> {
                    LabelledScore stored = new LabelledScore();
                    stored.rank = row.getLongByName("_id");
                    stored.score = row.getDouble("latitude");
                    return stored;
                }, false);
        // When no row exists, a WIFI access point is inserted with the client info, posted_to_mmc
        // and attempt date set to 0, and the current time as create_date. The insert's return
        // value becomes the rank, and the score keeps LabelledScore's default.
        if (accessPoint == null) {
            accessPoint = new LabelledScore();
            accessPoint.rank = this.connection.insert("network_access_point", new RowValues().putString("ap_type", "WIFI")
                    .putString("network_access_point_id", bssid).putString("network_id", ssid)
                    .putString("more_info_client", wifiInfo).put("posted_to_mmc", 0L)
                    .put("attempt_post_to_mmc_date", 0L).put("create_date", System.currentTimeMillis()));
        }
        return accessPoint;
    }

    /**
     * Sets latitude, longitude and client info on the row with that _id. The update count is not
     * checked, so an unknown id changes no row and raises nothing.
     */
    @Override
    public void updateGpsLocation(long networkAccessPointId, double latitude, double longitude, String wifiInfo)
            throws SQLException {
        this.connection.update("network_access_point", new RowValues().put("latitude", latitude)
                .put("longitude", longitude).putString("more_info_client", wifiInfo), "_id=?",
                new String[] {String.valueOf(networkAccessPointId)});
    }

    /**
     * Resets posted_to_mmc to 0 on every access point row, since no where clause is given.
     */
    @Override
    public void clearPostedToMmc() throws SQLException {
        this.connection.update("network_access_point", new RowValues().put("posted_to_mmc", 0L), null, null);
    }
}
