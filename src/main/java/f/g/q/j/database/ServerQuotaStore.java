package f.g.q.j.database;

import java.sql.SQLException;

/**
 * A quota store specialised for server-side quota: the bytes left of the quota the server granted.
 */
public interface ServerQuotaStore extends QuotaStore {
    long getServerQuota() throws SQLException;

    void setServerQuota(long quota) throws SQLException;
}
