/*
 * Reads and writes rows of the daily_domain_statistic table through the inherited connection,
 * which must be opened first. insert stores the connection type as its enum ordinal, and the
 * nested mappers decode it with ConnectionType.values() while turning rows into CacheStatsSnapshot
 * or TimestampedId objects. findDomainSummaries sums cached bytes per domain and timestamp, and
 * can keep only the largest groups. getStringById builds the text of a per-id delete statement,
 * and execSql runs such text as a script.
 */
package app.agent.db.mapping;

import f.g.q.j.database.ReadWriteDb;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;
import app.db.schema.Column;
import app.stats.schema.DailyDomainStatisticTable;
import app.cache.stats2.CacheStatsSnapshot;
import app.cache.stats2.TimestampedId;
import app.logging.LoggerProvider;
import com.velledex.agent.messaging.model.ConnectionType;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This class is the DAO Object for the daily_domain_statistic table.
 *
 */
public class DomainStatisticSqlDao extends AbstractSqlDao implements ReadWriteDb {
    public static final Logger logger =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(DomainStatisticSqlDao.class.getName());

    public DomainStatisticSqlDao(final ConnectionProvider connectionSource) {
        super(connectionSource);
        final List<String> cols = new LinkedList<>();

        // pre-build the column set for querying
        for (Column column : DailyDomainStatisticTable.getColumns()) {
            cols.add(column.name);
        }
        String[] columnNames = cols.toArray(new String[0]);
    }

    /**
     * Both bounds are inclusive, and both are bound as strings. Each returned TimestampedId
     * carries the row's _id in its timestamp field, as DomainIdMapper fills it.
     */
    public List<TimestampedId> findIdsInRange(long start, long end) throws SQLException {
        final String criteria = "SELECT _id " +
                " FROM daily_domain_statistic" +
                " WHERE timestamp>=? " +
                " AND timestamp<=?";
        return connection.queryList(criteria, new String[]{String.valueOf(start), String.valueOf(end)}, new DomainIdMapper(), false);
    }

    public void deleteAll() throws SQLException {
        // A null where clause with no arguments removes every row of the table; the delete count
        // is only logged.
        int result = connection.delete("daily_domain_statistic", null, null);
        logger.info("Deleted " + result + " rows from " + "daily_domain_statistic");
    }


    /**
     * Only builds the statement and does not run it; execSql can run the text. For example, id 42
     * yields "delete from daily_domain_statistic where _id=42".
     */
    @Override
    public String getStringById(long id) {
        final StringBuilder deleteSql = new StringBuilder();
        deleteSql.append("delete from daily_domain_statistic where _id=");
        deleteSql.append(id);
        return deleteSql.toString();
    }


    @Override
    public void execSql(String sql) throws SQLException {
        connection.executeScript(sql);
    }

    /**
     * Insert a row of data.
     *
     * @param host       The name of the host requested.
     * @param date       The time, in epoch format.
     * @param fromCache  The number of bytes served from cache.
     * @param netType    The connection type used to make the request.
     * @throws SQLException Any errors that occurred during the attempt to create a row.
     */
    public void insert(final String host, final long date,
                       final long fromCache, final ConnectionType netType)
            throws SQLException {
        // Each column gets both a declared type and a value in RowValues. connection_type is
        // declared Long because the enum is stored as its ordinal.
        final RowValues values = new RowValues();
        values.types.put("domain", String.class);
        values.values.put("domain", host);
        values.types.put("timestamp", Long.class);
        values.values.put("timestamp", date);
        values.types.put("bytes_from_cache", Long.class);
        values.values.put("bytes_from_cache", fromCache);
        values.types.put("connection_type", Long.class);
        // A null netType is stored as SQL null, which DomainStatisticMapper reads back as a null
        // connectionType.
        values.values.put("connection_type", netType == null ? null : (long)netType.ordinal());
        connection.insert("daily_domain_statistic", values);

    }

    /**
     * Unlike findIdsInRange, the upper bound here is exclusive. Rows are grouped by domain and
     * timestamp, and bytes_from_cache is summed under the same alias. If limit is zero or
     * negative, the result has no ORDER BY and no LIMIT.
     */
    public List<CacheStatsSnapshot> findDomainSummaries(long lower, long upper, int limit)
            throws SQLException {
        final StringBuilder sb = new StringBuilder("select ");
        sb.append("timestamp");
        sb.append(", ");
        sb.append("domain");
        sb.append(", sum(");
        sb.append("bytes_from_cache").append(") as ").append("bytes_from_cache").append(" from ");
        sb.append("daily_domain_statistic").append(" where ").append("timestamp").append(" >= ? and ");
        sb.append("timestamp").append(" < ? group by ").append("domain").append(", ");
        sb.append("timestamp");
        if (limit > 0) {
            // With limit 5 the query ends "... group by domain, timestamp ORDER BY
            // bytes_from_cache DESC  LIMIT 5", which keeps the five groups with the largest sums.
            sb.append(" ORDER BY ").append("bytes_from_cache").append(" DESC ").append(" LIMIT ");
            sb.append(limit);
        }
        // The summary query selects no connection_type column, so the mapper's hasColumn check
        // leaves connectionType unset on these results.
        return connection.queryList(sb.toString(),
                new String[]{String.valueOf(lower), String.valueOf(upper)},
                new DomainStatisticSummaryMapper(), false);
    }

    public void deleteByDomain(String domain) throws SQLException {
        final String where = "domain = ?";
        // The domain is bound as a parameter, so only exact matches are removed.
        int result = connection.delete("daily_domain_statistic", where, new String[]{domain});
        logger.info("Deleted " + result + " rows from " + "daily_domain_statistic");
    }

    /**
     * Maps a full table row. The stored connection_type is used as an index into
     * ConnectionType.values().
     */
    public static class DomainStatisticMapper implements RowMapper {
        @Override
        public Object mapRow(RowReader reader) throws SQLException {
            final CacheStatsSnapshot collated;
            collated = new CacheStatsSnapshot();
            collated.host = reader.getStringByName("domain");
            collated.date = reader.getLongByName("timestamp");
            collated.bytesFromCache = reader.getLongByName("bytes_from_cache");

            // An ordinal outside the enum's range throws inside this block. The catch then leaves
            // connectionType null instead of failing the whole query.
            try {
                if (!reader.isNull("connection_type")) {
                    collated.connectionType = ConnectionType.values()[(int) reader.getLongByName("connection_type")];
                }
            } catch (Throwable e) {
                //No Connection type available.  Null it.
                collated.connectionType = null;
            }
            return collated;
        }
    }

    /**
     * Maps rows of findDomainSummaries, whose columns can vary, so each optional column is checked
     * with hasColumn before it is read.
     */
    public static class DomainStatisticSummaryMapper implements RowMapper {
        @Override
        public Object mapRow(RowReader reader) throws SQLException {
            CacheStatsSnapshot collated;
            collated = new CacheStatsSnapshot();
            collated.date = reader.getLongByName("timestamp");
            collated.bytesFromCache = reader.getLongByName("bytes_from_cache");
            // If the connection type lookup throws, the domain assignment after it is skipped too,
            // leaving host null.
            try {
                if (reader.hasColumn("connection_type") && !reader.isNull("connection_type")) {
                    collated.connectionType = ConnectionType.values()[(int) reader.getLongByName("connection_type")];
                }
                if (reader.hasColumn("domain") && !reader.isNull("domain")) {
                    collated.host = reader.getStringByName("domain");
                }

            } catch (Throwable e) {
                //No Connection type available.  Null it.
                collated.connectionType = null;
            }
            return collated;
        }
    }

    /**
     * Reads only _id, which is the single column selected by findIdsInRange.
     */
    public static class DomainIdMapper implements RowMapper {
        @Override
        public Object mapRow(RowReader reader) throws SQLException {
            TimestampedId timestampedId = new TimestampedId();
            timestampedId.timestamp = reader.getLongByName("_id");
            return timestampedId;
        }

    }
}
