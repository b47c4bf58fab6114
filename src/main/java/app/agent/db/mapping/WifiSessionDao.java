/*
 * Reads and updates per-ssid, per-date session counters in wifi_session_count, turning rows into
 * RetryCounters. Every select lists COLUMNS, which is built once from the table schema, and
 * SessionRowMapper copies whichever of those columns a row has into the item. Rows to report are
 * selected by selectAllToPostToMmc and then stamped in batches as attempted or posted; each batch
 * runs inside one DatabaseCommand and sums the per-row update results. Rows are keyed by _id,
 * which the mapper stores in the item's timestamp field. It also supplies delete text for an id
 * and passes raw statements to the connection.
 */
package app.agent.db.mapping;

import f.g.q.j.database.CombinedDb;
import f.g.q.j.database.DatabaseCommand;
import f.g.q.j.database.SqlHelper;
import app.cache.stats2.RetryCounters;
import app.db.schema.Column;
import app.stats.schema.WifiSessionCountTable;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;
import app.common.IntHolder;
import app.util.StringUtils;
import app.logging.LoggerProvider;
import app.traffic.NetUtils;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/** Data access for the wifi_session_count table. */
public class WifiSessionDao extends AbstractSqlDao implements CombinedDb, SqlHelper {
    /**
     * Used by selectAllToPostToMmc to log its statement and cutoff date at warn level.
     */
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(WifiSessionDao.class.getName());

    /**
     * Column names in the order buildColumns returns them; each select joins them with ", " into
     * its column list.
     */
    public final String[] COLUMNS;

    public WifiSessionDao(ConnectionProvider connection) {
        super(connection);
        List<String> cols = new LinkedList<>();
        for (Column col : WifiSessionCountTable.buildColumns()) {
            cols.add(col.name);
        }
        COLUMNS = cols.toArray(new String[0]);
    }

    /**
     * Every field is set only when its column is present, so a narrower select leaves the other
     * fields at their RetryCounters defaults. Columns map to fields by position rather than by
     * name, for example secured_count to attempts and unprotected_deadzone_count to retries.
     */
    public static class SessionRowMapper implements RowMapper {
        @Override
        public Object mapRow(RowReader rs) throws SQLException {
            RetryCounters item = new RetryCounters();
            // _id is kept in timestamp, and the two mark methods bind getTimestamp() as the _id of
            // the row they update.
            if (rs.hasColumn("_id")) {
                item.timestamp = rs.getLongByName("_id");
            }
            if (rs.hasColumn("ssid")) {
                item.name = rs.getStringByName("ssid");
            }
            if (rs.hasColumn("secured_count")) {
                item.attempts = rs.getIntByName("secured_count");
            }
            if (rs.hasColumn("unsecured_count")) {
                item.failures = rs.getIntByName("unsecured_count");
            }
            if (rs.hasColumn("date")) {
                item.expiry = rs.getLongByName("date");
            }
            if (rs.hasColumn("posted_to_mmc")) {
                rs.getLongByName("posted_to_mmc");
            }
            if (rs.hasColumn("attempt_post_to_mmc_date")) {
                rs.getLongByName("attempt_post_to_mmc_date");
            }
            if (rs.hasColumn("protected_boosted_count")) {
                item.pendingCount = rs.getIntByName("protected_boosted_count");
            }
            if (rs.hasColumn("unprotected_boosted_count")) {
                item.successCount = rs.getIntByName("unprotected_boosted_count");
            }
            if (rs.hasColumn("boosted_session_state")) {
                rs.getIntByName("boosted_session_state");
            }
            if (rs.hasColumn("protected_deadzone_count")) {
                item.cancelCount = rs.getIntByName("protected_deadzone_count");
            }
            if (rs.hasColumn("unprotected_deadzone_count")) {
                item.retries = rs.getIntByName("unprotected_deadzone_count");
            }
            if (rs.hasColumn("protected_deadzone_accelerated_count")) {
                item.sentCount = rs.getIntByName("protected_deadzone_accelerated_count");
            }
            if (rs.hasColumn("unprotected_deadzone_accelerated_count")) {
                item.ackCount = rs.getIntByName("unprotected_deadzone_accelerated_count");
            }
            return item;
        }
    }

    /**
     * Returns delete text with the id joined in directly; since id is a long, only digits and a
     * sign can appear.
     */
    @Override
    public String getStringById(long id) {
        return "delete from wifi_session_count where _id=" + id;
    }

    /**
     * Hands the statement to the connection as a script, unchanged.
     */
    @Override
    public void execSql(String statement) throws SQLException {
        connection.executeScript(statement);
    }

    ///// DAO Routines /////

    public static int markPosted(WifiSessionDao dao, RetryCounters stats, long time) throws SQLException {
        RowValues values = new RowValues();
        values.types.put("posted_to_mmc", Long.class);
        values.values.put("posted_to_mmc", time);
        return dao.connection.update("wifi_session_count", values, "_id=?",
                new String[] { String.valueOf(stats.getTimestamp()) });
    }

    /**
     * An empty list returns 0 without opening a command. Otherwise each item is stamped in turn,
     * and a RuntimeException is rethrown as an SQLException so it leaves execute as the checked
     * type it declares.
     */
    public int markAllPosted(final List<RetryCounters> list, final long time) throws SQLException {
        int count = list.size();
        if (count == 0) {
            return 0;
        }

        // A final holder is used because the anonymous command can only capture effectively final
        // locals, yet it must add to a running total.
        final IntHolder result = new IntHolder();
        connection.execute(new DatabaseCommand() {
            @Override
            public void execute() throws SQLException {
                for (RetryCounters stats : list) {
                    try {
                        result.add(markPosted(WifiSessionDao.this, stats, time));
                    } catch (RuntimeException e) {
                        throw new SQLException(e);
                    }
                }
            }
        });
        // The command has finished by this point, so the holder holds the sum of every update
        // result.
        count = result.value;
        return count;
    }

    public static int markAttemptedPost(WifiSessionDao dao, RetryCounters stats, long time) throws SQLException {
        RowValues values = new RowValues();
        values.types.put("attempt_post_to_mmc_date", Long.class);
        values.values.put("attempt_post_to_mmc_date", time);
        return dao.connection.update("wifi_session_count", values, "_id=?",
                new String[] { String.valueOf(stats.getTimestamp()) });
    }

    /** Returns the rows dated up to a day ago that were neither posted nor attempted to be posted to MMC. */
    public List<RetryCounters> selectAllToPostToMmc() throws SQLException {
        // One day is 86,400,000 ms. With a current time of 200,000,000 ms, endTime becomes
        // 200,000,000 − 86,400,000 − 1,000 = 113,599,000 before NetUtils.truncateToDay gives the
        // inclusive upper bound for date.
        long day = 24 * 60 * 60 * 1000;
        long endTime = System.currentTimeMillis() - day;
        endTime -= 1000; // 1 second
        long endDate = NetUtils.truncateToDay(endTime);
        // A row qualifies only while both markers are 0; the mark methods write the time given to
        // them into those columns, so a nonzero time drops a marked row from later results.
        String sql = "SELECT " + StringUtils.join(COLUMNS, ", ") + " FROM " + "wifi_session_count"
                + " WHERE posted_to_mmc=0 "
                + " AND attempt_post_to_mmc_date=0"
                + " AND date<= ?";
        LOG.warn("selectAllToPostToMmc: sql='" + sql + "', date=" + endDate);
        return connection.queryList(sql, new String[] { String.valueOf(endDate) }, new SessionRowMapper(), false);
    }

    /**
     * Same batching as markAllPosted, but it writes attempt_post_to_mmc_date, which alone keeps a
     * row out of selectAllToPostToMmc even if it was never posted.
     */
    public int markAllAttempted(final List<RetryCounters> list, final long time) throws SQLException {
        int count = list.size();
        if (count == 0) {
            return 0;
        }

        final IntHolder result = new IntHolder();
        connection.execute(new DatabaseCommand() {
            @Override
            public void execute() throws SQLException {
                for (RetryCounters stats : list) {
                    try {
                        result.add(markAttemptedPost(WifiSessionDao.this, stats, time));
                    } catch (RuntimeException e) {
                        throw new SQLException(e);
                    }
                }
            }
        });
        count = result.value;
        return count;
    }

    /** Returns the rows for the given ssid within the given date range. */
    public List<RetryCounters> selectBySsidAndDateRange(String ssid, long startTime, long endTime)
            throws SQLException {
        // Builds "ssid=? AND date>=? AND date<=?": an exact ssid match with both bounds inclusive,
        // so for start 100 and end 200, rows dated 100 and 200 are both returned.
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(StringUtils.join(COLUMNS, ", "));
        sb.append(" FROM ");
        sb.append("wifi_session_count");
        sb.append(" WHERE ");
        sb.append("ssid");
        sb.append("=? AND ");
        sb.append("date");
        sb.append(">=? AND ");
        sb.append("date");
        sb.append("<=?");
        String sql = sb.toString();
        RowMapper mapper = new SessionRowMapper();
        return connection.queryList(sql, new String[] { ssid, String.valueOf(startTime), String.valueOf(endTime) },
                mapper, false);
    }

    /** Returns all items in the given date range. */
    public List<RetryCounters> selectByDateRange(long startTime, long endTime) throws SQLException {
        // The same inclusive date bounds as selectBySsidAndDateRange, over all ssids.
        String sql = "SELECT " + StringUtils.join(COLUMNS, ", ") + " FROM " + "wifi_session_count"
                + " WHERE " + "date" + ">=? "
                + " AND " + "date" + "<=?";
        String[] bindings = { String.valueOf(startTime), String.valueOf(endTime) };
        return connection.queryList(sql, bindings, new SessionRowMapper(), false);
    }

    /** Returns all items in the table. */
    public List<RetryCounters> selectAll() throws SQLException {
        String sql = "SELECT " + StringUtils.join(COLUMNS, ", ") + " FROM " + "wifi_session_count";
        // Null bindings because the statement has no ? marks.
        return connection.queryList(sql, null, new SessionRowMapper(), false);
    }

    /**
     * Overwrites the counters of the rows with this ssid and exactly this date; it never inserts a
     * row. sAttempts, sFailures, spCount and upCount fill the secured, unsecured, protected
     * boosted and unprotected boosted counts, ppCount and ppuCount the two deadzone counts, and
     * srCount and pprCount the two accelerated deadzone counts. boosted_session_state is reset to
     * 0.
     */
    public int updateSessionCounts(String ssid, int sAttempts, int sFailures, int spCount, int upCount, int ppCount,
            int ppuCount, int srCount, int pprCount, long date, long postedTime) throws SQLException {
        RowValues values = new RowValues();
        values.types.put("secured_count", Integer.class);
        values.values.put("secured_count", sAttempts);
        values.types.put("unsecured_count", Integer.class);
        values.values.put("unsecured_count", sFailures);
        values.types.put("protected_boosted_count", Integer.class);
        values.values.put("protected_boosted_count", spCount);
        values.types.put("unprotected_boosted_count", Integer.class);
        values.values.put("unprotected_boosted_count", upCount);
        // posted_to_mmc takes postedTime, so passing 0 makes the row eligible again in
        // selectAllToPostToMmc when its attempt date is also 0.
        values.types.put("posted_to_mmc", Long.class);
        values.values.put("posted_to_mmc", postedTime);
        values.types.put("boosted_session_state", Integer.class);
        values.values.put("boosted_session_state", 0);
        values.types.put("protected_deadzone_count", Integer.class);
        values.values.put("protected_deadzone_count", ppCount);
        values.types.put("unprotected_deadzone_count", Integer.class);
        values.values.put("unprotected_deadzone_count", ppuCount);
        values.types.put("protected_deadzone_accelerated_count", Integer.class);
        values.values.put("protected_deadzone_accelerated_count", srCount);
        values.types.put("unprotected_deadzone_accelerated_count", Integer.class);
        values.values.put("unprotected_deadzone_accelerated_count", pprCount);
        // attempt_post_to_mmc_date is not in the values, so an earlier attempt stamp is kept.
        return connection.update("wifi_session_count", values,
                "ssid=? AND date=?",
                new String[] { ssid, String.valueOf(date) });
    }

}
