/*
 * Stores per-domain, per-source traffic statistics in the user_statistics table and reads them
 * back as ConnectionStats objects. Writes go through insert and update using named RowValues,
 * while buildUpdateQuery and getStringById only return SQL text that execSql can run. Reads go
 * through queryStats, which builds a SELECT on the table and maps each row with StatsRowMapper.
 * That mapper fills only the fields whose columns are present, so full rows, grouped projections
 * and single-sum projections all share it. Most sum methods run an aggregate query over a
 * create_date window, add the returned rows in Java, and keep only rows accepted by a
 * StatsFilter.NameFilter.
 */
package app.agent.db.mapping;

import f.g.q.j.database.AccountFileDao;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;
import app.cache.stats2.ConnectionStats;
import app.cache.stats2.ConnectionStatsView;
import app.db.schema.Column;
import app.stats.schema.UserStatisticsTable;
import app.traffic.NetUtils;
import app.logging.LoggerProvider;
import app.datausage.stats.StatsFilter;
import app.util.ArrayFilters;
import app.util.StringUtils;
import app.sql.SqlQueryBuilder;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Inherits the ConnectionProvider from AbstractSqlDao as this.connection, and every read, write
 * and script in the class goes through that one field.
 */
public class UserStatisticsDatabase extends AbstractSqlDao implements AccountFileDao {
    public static final Logger LOGGER;
    // Columns used for aggregated queries grouped by domain and source.
    public static final String[] COLUMNS;

    /**
     * Plain column names of the table, in the order UserStatisticsTable declares them;
     * unaggregated queries select these so the mapper sees every stored field.
     */
    public final String[] columns;

    static {
        LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(UserStatisticsDatabase.class.getName());

        // Each sum is aliased back to its own column name, so StatsRowMapper finds the summed
        // value under the same name it uses for a plain row. A GROUP BY on domain and source turns
        // these into one row per pair.
        COLUMNS = new String[]{"_id", "referer_domain", "stat_source", "create_date", "optimization_level", "server_region_host", "server_region_port",
                "connection_type", "sum(bytes_from_cache_total) as bytes_from_cache_total", "sum(bytes_total) as bytes_total", "sum(cached_request_time) as cached_request_time",
                "sum(non_cached_request_time) as non_cached_request_time", "sum(original_content_length_from_network) as original_content_length_from_network",
                "sum(compressed_content_length_from_network) as compressed_content_length_from_network", "sum(requests_throttled) as requests_throttled",
                "sum(video_savings) as video_savings", "sum(requests_total) as requests_total",
                "video_throttle_rate", "protection_level", "sum(bytes_in_encrypted) as bytes_in_encrypted",
                "sum(bytes_out_encrypted) as bytes_out_encrypted", "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
                "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted"};
    }

    public UserStatisticsDatabase(ConnectionProvider connection) {
        super(connection);
        // Uses the same column list that createTable uses, so the selected names always match the
        // created schema.
        LinkedList<String> names = new LinkedList<>();
        for (Column column : UserStatisticsTable.getColumns()) {
            names.add(column.name);
        }
        this.columns = names.toArray(new String[0]);
    }

    // Doubles single quotes so a value can be embedded in a quoted SQL literal.
    private static String escapeSqlLiteral(String value) {
        // For example, it's becomes it''s, which SQL reads back as the original text. Null passes
        // through unchanged so quotedOrNull can tell it apart.
        return value == null ? null : value.replace("'", "''");
    }

    // Gives a single-quoted, escaped SQL literal, or NULL when the value is null.
    private static String quotedOrNull(Object value) {
        // Examples: null gives the bare keyword NULL, and a'b gives 'a''b'. Non-string values go
        // through String.valueOf first, so a number 5 becomes '5'.
        return value == null ? "NULL" : "'" + escapeSqlLiteral(String.valueOf(value)) + "'";
    }

    /**
     * Returns a SELECT of one summed column aliased as scanned. The third argument is the name of
     * the date column, not a date value. The window is half open: it includes fromDateMillis and
     * excludes toDateMillis.
     */
    public static String buildScannedSumQuery(String table, String byteSum, String fromDate, long fromDateMillis, long toDateMillis, String statSource) {
        StringBuilder queryBuilder = new StringBuilder();
        // A non-null statSource excludes rows from that source rather than selecting them; a null
        // statSource adds no source condition at all.
        if (statSource != null) {
            queryBuilder.append("stat_source").append(" <> ").append("'").append(escapeSqlLiteral(statSource));
            queryBuilder.append("'");
            queryBuilder.append(" and ");
        }
        // Example trace with create_date, 100, 200 and source x gives the clause stat_source <>
        // 'x' and create_date>=100 and create_date<200.
        queryBuilder.append(fromDate);
        queryBuilder.append(">=");

        queryBuilder.append(fromDateMillis);
        queryBuilder.append(" and ").append(fromDate).append("<");
        queryBuilder.append(toDateMillis);

        return SqlQueryBuilder.buildSelect(table, new String[]{"sum(" + byteSum + ") as " + "scanned"}, queryBuilder.toString(), null, null, null, null);
    }

    /**
     * Uses a window open at fromDate and closed at toDate, so a row stamped exactly fromDate is
     * left out while one stamped toDate is kept.
     */
    public List<ConnectionStatsView> getDistinctDomainSources(long fromDate, long toDate) throws SQLException {
        final String query = "SELECT DISTINCT referer_domain, stat_source FROM user_statistics WHERE " +
                "create_date > ? AND create_date <= ?";

        // Dates are bound as string arguments rather than concatenated, as in every other
        // parameterised query here.
        String[] args = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
        return this.connection.queryList(query, args, new StatsRowMapper(), false);
    }

    /**
     * Because only stat_source is selected, each returned ConnectionStats has just its stat source
     * set; the mapper skips every other field.
     */
    public List<ConnectionStatsView> getDistinctStatSources(long fromDate, long toDate) throws SQLException {
        final String query = "SELECT DISTINCT stat_source FROM user_statistics WHERE " +
                "create_date > ? AND create_date <= ?";

        String[] args = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
        return this.connection.queryList(query, args, new StatsRowMapper(), false);
    }

    @Override
    public void deleteAll() throws SQLException {
        // Passes no condition and no arguments, and logs whatever row count the connection reports
        // back.
        int deleted = this.connection.delete("user_statistics", null, null);
        LOGGER.info("Deleted " + deleted + " rows from user_statistics");
    }


    /**
     * Half-open window: includes fromDate and excludes toDate. Each returned object is one domain
     * and source pair with its counters summed across the window.
     */
    @Override
    public List<ConnectionStatsView> getStatsBetween(long fromDate, long toDate) throws SQLException {
        final String query = "create_date>=? AND create_date<?";
        String[] args = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
        String groupBy = "referer_domain,stat_source";
        // The ordering uses the summed alias from COLUMNS, so pairs with the most cache bytes come
        // first.
        String sortedBy = "bytes_from_cache_total DESC";
        return  queryStats(COLUMNS, query, args, groupBy, null, sortedBy, false);
    }


    /**
     * Matches create_date exactly, so the caller must pass the same timestamp value that was
     * stored, not any time within that day.
     */
    @Override
    public List<ConnectionStatsView> getStatsByDomainAndDate(String domain, long statsDate) throws SQLException {
        String[] args = new String[]{domain, String.valueOf(statsDate)};
        String where = "referer_domain=? AND create_date=?";

        return queryStats(this.columns, where, args, null, null, null, false);
    }

    @Override
    public String getStringById(long id) {
        // Only builds the DELETE text and runs nothing; the id is a long, so it is appended
        // without quoting.
        return "delete from user_statistics where _id=" + id;

    }

    /**
     * Every field is set only when its column appears in the result, so one mapper serves full
     * rows, grouped sums and DISTINCT projections. Fields whose columns are absent keep the
     * defaults of a new ConnectionStats.
     */
    public static class StatsRowMapper implements RowMapper {
        @Override
        public Object mapRow(RowReader cursor) throws SQLException {
            ConnectionStats cStats = new ConnectionStats();
            // _id can be present in a grouped query through COLUMNS, where it is not summed.
            if (cursor.hasColumn("_id")) {
                cStats.id = cursor.getLongByName("_id");
            }
            if (cursor.hasColumn("stat_source")) {
                cStats.setStatSource(cursor.getStringByName("stat_source"));
            }
            if (cursor.hasColumn("optimization_level")) {
                cStats.setOptimizationLevel(cursor.getIntByName("optimization_level"));
            }
            if (cursor.hasColumn("server_region_host")) {
                cStats.setServerRegionHost(cursor.getStringByName("server_region_host"));
            }
            if (cursor.hasColumn("server_region_port")) {
                cStats.setServerRegionPort(cursor.getIntByName("server_region_port"));
            }
            if (cursor.hasColumn("referer_domain")) {
                cStats.setReferrerDomain(cursor.getStringByName("referer_domain"));
            }

            if (cursor.hasColumn("bytes_from_cache_total")) {
                cStats.bytesFromCache = cursor.getLongByName("bytes_from_cache_total");
            }
            if (cursor.hasColumn("bytes_total")) {
                cStats.bytesTotal = cursor.getLongByName("bytes_total");
            }
            if (cursor.hasColumn("cached_request_time")) {
                cStats.cachedRequestTime = cursor.getLongByName("cached_request_time");
            }
            if (cursor.hasColumn("non_cached_request_time")) {
                cStats.noncachedRequestTime = cursor.getLongByName("non_cached_request_time");
            }
            // A stored NULL connection type is skipped, so the object keeps its default instead of
            // failing the ordinal lookup.
            if (cursor.hasColumn("connection_type") && !cursor.isNull("connection_type")) {
                // The stored value is the enum ordinal written by insert. Reordering or inserting
                // constants in ConnectionType would change the meaning of existing rows, and a
                // value outside the enum's range throws ArrayIndexOutOfBoundsException.
                cStats.setConnType(ConnectionType.values()[(int) cursor.getLongByName("connection_type")]);
            }
            if (cursor.hasColumn("create_date")) {
                cStats.setDate(cursor.getLongByName("create_date"));
            }
            if (cursor.hasColumn("original_content_length_from_network")) {
                cStats.originalContentLength = cursor.getLongByName("original_content_length_from_network");
            }
            if (cursor.hasColumn("compressed_content_length_from_network")) {
                cStats.compressedContentLength = cursor.getLongByName("compressed_content_length_from_network");
            }
            if (cursor.hasColumn("bytes_in_encrypted")) {
                cStats.bytesInEncrypted = cursor.getLongByName("bytes_in_encrypted");
            }
            if (cursor.hasColumn("bytes_out_encrypted")) {
                cStats.bytesOutEncrypted = cursor.getLongByName("bytes_out_encrypted");
            }
            if (cursor.hasColumn("bytes_in_non_encrypted")) {
                cStats.bytesInNonEncrypted = cursor.getLongByName("bytes_in_non_encrypted");
            }
            if (cursor.hasColumn("bytes_out_non_encrypted")) {
                cStats.bytesOutNonEncrypted = cursor.getLongByName("bytes_out_non_encrypted");
            }
            if (cursor.hasColumn("requests_throttled")) {
                cStats.requestsThrottled = cursor.getIntByName("requests_throttled");
            }
            if (cursor.hasColumn("video_savings")) {
                cStats.videoSavings = cursor.getLongByName("video_savings");
            }
            if (cursor.hasColumn("video_throttle_rate")) {
                cStats.setVideoThrottleRate(cursor.getIntByName("video_throttle_rate"));
            }
            if (cursor.hasColumn("protection_level")) {
                cStats.setProtectionLevel(cursor.getIntByName("protection_level"));
            }
            if (cursor.hasColumn("requests_total")) {
                cStats.requests = cursor.getLongByName("requests_total");
            }
            if (cursor.hasColumn("requests_blocked")) {
                cStats.requestsBlocked = cursor.getLongByName("requests_blocked");
            }

            if (cursor.hasColumn("secured_wifi_session_count")) {
                cStats.securedWifiSessions = cursor.getLongByName("secured_wifi_session_count");
            }
            if (cursor.hasColumn("unsecured_wifi_session_count")) {
                cStats.unsecuredWifiSessions = cursor.getLongByName("unsecured_wifi_session_count");
            }
            // Decoded by ordinal like connection_type, but without the isNull check.
            if (cursor.hasColumn("active_network")) {
                cStats.setActiveNetwork(ConnectionType.values()[(int) cursor.getLongByName("active_network")]);
            }

            if (cursor.hasColumn("doubletap_winners")) {
                cStats.doubletapWinners = cursor.getIntByName("doubletap_winners");
            }
            // The dns_lookups column is read into uncompressedBytes; insert and both update paths
            // use the same pairing, so it must change in all of them together.
            if (cursor.hasColumn("dns_lookups")) {
                cStats.uncompressedBytes = cursor.getLongByName("dns_lookups");
            }

            return cStats;

        }
    }

    /**
     * Writes every field except _id, lets the connection generate the id, and returns a fresh
     * ConnectionStats built from the input together with that id, so the caller's object is not
     * modified.
     */
    @Override
    public ConnectionStatsView insert(ConnectionStatsView statsView) throws SQLException {
        RowValues values = new RowValues();
        // A null stat source is stored as an empty string, so grouping and source filters see ""
        // rather than NULL for such rows.
        String statSource = statsView.getStatSource() == null ? "" : statsView.getStatSource();
        values.put("stat_source", statSource, String.class);
        String referrerDomain = statsView.getReferrerDomain();
        values.put("referer_domain", referrerDomain, String.class);
        // Enums are stored as their ordinal widened to long. A null enum stays null, which the
        // mapper then skips for connection_type.
        Long connectionType = statsView.getConnType() == null ? null : ((long) statsView.getConnType().ordinal());
        values.put("connection_type", connectionType, Long.class);
        Integer optimization_level = statsView.getOptimizationLevel();
        values.put("optimization_level", optimization_level, Integer.class);
        String server_region_host = statsView.getServerRegionHost();
        values.put("server_region_host", server_region_host, String.class);
        Integer server_region_port = statsView.getServerRegionPort();
        values.put("server_region_port", server_region_port, Integer.class);
        Long bytesFromCache = statsView.getBytesFromCache();
        values.put("bytes_from_cache_total", bytesFromCache, Long.class);
        Long bytesTotal = statsView.getBytesTotal();
        values.put("bytes_total", bytesTotal, Long.class);
        Long cachedTime = statsView.getCachedRequestTime();
        values.put("cached_request_time", cachedTime, Long.class);
        Long nonCachedTime = statsView.getNoncachedRequestTime();
        values.put("non_cached_request_time", nonCachedTime, Long.class);
        Long date = statsView.getDate();
        values.put("create_date", date, Long.class);
        Long origcontent = statsView.getOriginalContentLength();
        values.put("original_content_length_from_network", origcontent, Long.class);
        Long compressedcontent = statsView.getCompressedContentLength();
        values.put("compressed_content_length_from_network", compressedcontent, Long.class);

        Long bytesInEncrypted = statsView.getBytesInEncrypted();
        values.put("bytes_in_encrypted", bytesInEncrypted, Long.class);
        Long bytesOutEncrypted = statsView.getBytesOutEncrypted();
        values.put("bytes_out_encrypted", bytesOutEncrypted, Long.class);
        Long bytesInNonEncrypted = statsView.getBytesInNonEncrypted();
        values.put("bytes_in_non_encrypted", bytesInNonEncrypted, Long.class);
        Long bytesOutNonEncrypted = statsView.getBytesOutNonEncrypted();
        values.put("bytes_out_non_encrypted", bytesOutNonEncrypted, Long.class);

        Integer requestsThrottled = statsView.getRequestsThrottled();
        values.put("requests_throttled", requestsThrottled, Integer.class);
        Long videoSavings = statsView.getVideoSavings();
        values.put("video_savings", videoSavings, Long.class);
        Integer videoThrottleRate = statsView.getVideoThrottleRate();
        values.put("video_throttle_rate", videoThrottleRate, Integer.class);
        Integer protectionLevel = statsView.getProtectionLevel();
        values.put("protection_level", protectionLevel, Integer.class);
        Long requests = statsView.getRequests();
        values.put("requests_total", requests, Long.class);
        Long requestsBlocked = statsView.getRequestsBlocked();
        values.put("requests_blocked", requestsBlocked, Long.class);

        Long securedWifiSessions = statsView.getSecuredWifiSessions();
        values.put("secured_wifi_session_count", securedWifiSessions, Long.class);
        Long unsecuredWifiSessions = statsView.getUnsecuredWifiSessions();
        values.put("unsecured_wifi_session_count", unsecuredWifiSessions, Long.class);
        Long activeNetwork = statsView.getActiveNetwork() == null ? null : ((long) statsView.getActiveNetwork().ordinal());
        values.put("active_network", activeNetwork, Long.class);
        Integer doubletapWinners = statsView.getDoubletapWinners();
        values.put("doubletap_winners", doubletapWinners, Integer.class);
        Long uncompressedBytes = statsView.getUncompressedBytes();
        values.put("dns_lookups", uncompressedBytes, Long.class);

        // The returned long is taken as the row id of the new row and copied into the result
        // below.
        long id = this.connection.insert("user_statistics", values);

        ConnectionStats temp = new ConnectionStats();
        // The copy takes the stat source from the input, so it may be null here even though the
        // stored row holds an empty string.
        temp.setStatSource(statsView.getStatSource());
        temp.setReferrerDomain(statsView.getReferrerDomain());
        temp.setConnType(statsView.getConnType());
        temp.setOptimizationLevel(statsView.getOptimizationLevel());
        temp.setServerRegionHost(statsView.getServerRegionHost());
        temp.setServerRegionPort(statsView.getServerRegionPort());
        temp.bytesFromCache = statsView.getBytesFromCache();
        temp.bytesTotal = statsView.getBytesTotal();
        temp.cachedRequestTime = statsView.getCachedRequestTime();
        temp.noncachedRequestTime = statsView.getNoncachedRequestTime();
        temp.setDate(statsView.getDate());
        temp.originalContentLength = statsView.getOriginalContentLength();
        temp.compressedContentLength = statsView.getCompressedContentLength();


        temp.bytesInEncrypted = statsView.getBytesInEncrypted();
        temp.bytesOutNonEncrypted = statsView.getBytesOutNonEncrypted();
        temp.bytesOutEncrypted = statsView.getBytesOutEncrypted();
        temp.bytesInNonEncrypted = statsView.getBytesInNonEncrypted();

        temp.requestsThrottled = statsView.getRequestsThrottled();
        temp.videoSavings = statsView.getVideoSavings();
        temp.setVideoThrottleRate(statsView.getVideoThrottleRate());
        temp.setProtectionLevel(statsView.getProtectionLevel());
        temp.requests = statsView.getRequests();
        temp.requestsBlocked = statsView.getRequestsBlocked();

        temp.securedWifiSessions = statsView.getSecuredWifiSessions();
        temp.unsecuredWifiSessions = statsView.getUnsecuredWifiSessions();

        temp.setActiveNetwork(statsView.getActiveNetwork());
        temp.doubletapWinners = statsView.getDoubletapWinners();

        // Only the id comes from the database; every other field mirrors what was passed in, not a
        // value read back from the table.
        temp.id = id;
        temp.uncompressedBytes = statsView.getUncompressedBytes();

        return temp;

    }

    /**
     * Both ends are inclusive, unlike getStatsBetween, so a row stamped exactly toDate is returned
     * here but not there. Rows are not grouped.
     */
    @Override
    public List<ConnectionStatsView> getStatsInRange(long fromDate, long toDate) throws SQLException {
        String where = "create_date>=? AND create_date<=?";
        String args[] = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
        String orderBy = "bytes_from_cache_total DESC";
        return queryStats(columns, where, args, null, null, orderBy, false);
    }

    /**
     * The filter must be a StatsFilter.NameFilter, or the casts throw ClassCastException. Its
     * columns are both selected and grouped on, so each result row carries the values that
     * matches() then tests.
     */
    @Override
    public long sumNonEncryptedBytes(long fromDate, long toDate, StatsFilter filter) throws SQLException {
        String[] columns = {"sum(bytes_in_non_encrypted) as bytes_in_non_encrypted", "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted"};
        // Adds the filter's columns to the two sums so each grouped row has the fields the filter
        // needs to decide.
        String[] queryColumns = ArrayFilters.combine(columns, ((StatsFilter.NameFilter) filter).getColumns());
        // Example: filter columns stat_source and referer_domain give a GROUP BY on
        // stat_source,referer_domain, which yields one row per distinct pair in the window.
        String groupBy = StringUtils.join(((StatsFilter.NameFilter) filter).getColumns(), ",");

        String where = "create_date>=? AND create_date<=?";
        String[] args = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
        List<ConnectionStatsView> stats = this.queryStats(queryColumns, where, args, groupBy, null, null, false);

        long sum = 0;
        for (ConnectionStatsView currStatsView : stats) {
            // Rows the filter rejects contribute nothing. With groups for sources a and b where
            // only a matches, the result is a's bytes in plus a's bytes out.
            if (!((StatsFilter.NameFilter) filter).matches(currStatsView)) continue;

            long bytesIn = currStatsView.getBytesInNonEncrypted();
            long bytesOut = currStatsView.getBytesOutNonEncrypted();
            sum += bytesIn + bytesOut;

        }
        return sum;
    }

    /**
     * Same flow as sumNonEncryptedBytes, but over the encrypted in and out columns, with an
     * inclusive window on both ends.
     */
    @Override
    public long sumEncryptedBytes(long fromDate, long toDate, StatsFilter filter) throws SQLException {
        String[] columns = {"sum(bytes_in_encrypted) as bytes_in_encrypted", "sum(bytes_out_encrypted) as bytes_out_encrypted"};
        String[] queryColumns = ArrayFilters.combine(columns, ((StatsFilter.NameFilter) filter).getColumns());
        String groupBy = StringUtils.join(((StatsFilter.NameFilter) filter).getColumns(), ",");

        String where = "create_date>=? AND create_date<=?";
        String[] args = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
        List<ConnectionStatsView> stats = this.queryStats(queryColumns, where, args, groupBy, null, null, false);

        long sum = 0;
        for (ConnectionStatsView currStatsView : stats) {
            if (!((StatsFilter.NameFilter) filter).matches(currStatsView)) continue;

            long bytesIn = currStatsView.getBytesInEncrypted();
            long bytesOut = currStatsView.getBytesOutEncrypted();
            sum += bytesIn + bytesOut;

        }
        return sum;
    }

    // Sums all traffic within the configured server quota range; returns 0 on failure.
    @Override
    public long updateBytesInOutServer() {
        // Stays 0 when an SQLException occurs, because the assignment below never runs.
        long bytesInOutServer = 0;
        try {
            // flush() is called before the date window is computed and the sum is run.
            flush();
            // The start of the window is built from the negated maximum server quota range in the
            // global config, passed in the fourth position of NetUtils.buildTimeMillis. The end of
            // the window is the current time.
            long fromDateMillis = NetUtils.buildTimeMillis(null, null, null, -MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange(), 0, 0, 0, 0);
            long toDateMillis = System.currentTimeMillis();
            bytesInOutServer = sumAllProtectedBytes(fromDateMillis, toDateMillis);

        } catch (SQLException e) {
            LOGGER.error("could not set bytesInOutServer");
        } finally {
            // close() runs on both the success and the failure path, so each call ends by closing
            // this DAO.
            close();
        }
        return bytesInOutServer;
    }


    /**
     * Window open at fromDate and closed at toDate, like getDistinctDomainSources. Ascending
     * create_date returns one domain and source pair's rows as a time series.
     */
    @Override
    public List<ConnectionStatsView> getStatsByDomainSourceRange(String domain, String source, long fromDate, long toDate) throws SQLException {
        String where = "referer_domain=? AND stat_source=? AND create_date>? AND create_date <=?";
        String args[] = new String[]{domain, source, String.valueOf(fromDate), String.valueOf(toDate)};
        String orderBy = "create_date ASC";
        return queryStats(columns, where, args, null, null, orderBy, false);
    }

    /**
     * No WHERE clause, so this reads every row ungrouped, ordered by cache bytes with the largest
     * first.
     */
    @Override
    public List<ConnectionStatsView> getAllStats() throws SQLException {
        String orderBy = "bytes_from_cache_total DESC";
        return queryStats(columns, null, null, null, null, orderBy, false);
    }

    /**
     * Produces the UPDATE text for execSql rather than running it, and only statsView.getId()
     * selects the row. Numbers go through StringBuilder.append, so a null boxed value is written
     * as the word null. doubletap_winners and dns_lookups are written by update() but not by this
     * statement.
     */
    @Override
    public String buildUpdateQuery(ConnectionStatsView statsView) {
        // Text fields are escaped and single-quoted, or written as NULL when absent, and numeric
        // fields are appended raw.
        // connection_type, create_date, active_network, doubletap_winners and dns_lookups are not
        // part of this statement, so they keep their stored values.
        return new StringBuilder("update user_statistics set ")
                .append("referer_domain")
                .append("=")
                .append(quotedOrNull(statsView.getReferrerDomain()))
                .append(",")


                .append("stat_source")
                .append("='")
                .append(escapeSqlLiteral(statsView.getStatSource() == null ? "" : statsView.getStatSource()))
                .append("',")


                .append("optimization_level")
                .append("='")
                .append(statsView.getOptimizationLevel())
                .append("',")

                .append("server_region_host")
                .append("=")
                .append(quotedOrNull(statsView.getServerRegionHost()))
                .append(",")

                .append("server_region_port")
                .append("='")
                .append(statsView.getServerRegionPort())
                .append("',")

                .append("bytes_from_cache_total")
                .append("=")
                .append(statsView.getBytesFromCache())
                .append(",")

                .append("bytes_total")
                .append("=")
                .append(statsView.getBytesTotal())
                .append(",")

                .append("cached_request_time")
                .append("=")
                .append(statsView.getCachedRequestTime())
                .append(",")

                .append("non_cached_request_time")
                .append("=")
                .append(statsView.getNoncachedRequestTime())
                .append(",")


                .append("original_content_length_from_network")
                .append("=")
                .append(statsView.getOriginalContentLength())
                .append(",")


                .append("compressed_content_length_from_network")
                .append("=")
                .append(statsView.getCompressedContentLength())
                .append(",")


                .append("bytes_in_encrypted")
                .append("=")
                .append(statsView.getBytesInEncrypted())
                .append(",")


                .append("bytes_out_encrypted")
                .append("=")
                .append(statsView.getBytesOutEncrypted())
                .append(",")

                .append("bytes_in_non_encrypted")
                .append("=")
                .append(statsView.getBytesInNonEncrypted())
                .append(",")


                .append("bytes_out_non_encrypted")
                .append("=")
                .append(statsView.getBytesOutNonEncrypted())
                .append(",")


                .append("requests_throttled")
                .append("=")
                .append(statsView.getRequestsThrottled())
                .append(",")

                .append("video_savings")
                .append("=")
                .append(statsView.getVideoSavings())
                .append(",")


                .append("video_throttle_rate")
                .append("=")
                .append(statsView.getVideoThrottleRate())
                .append(",")


                .append("protection_level")
                .append("=")
                .append(statsView.getProtectionLevel())
                .append(",")


                .append("requests_total")
                .append("=")
                .append(statsView.getRequests())
                .append(",")

                .append("requests_blocked")
                .append("=")
                .append(statsView.getRequestsBlocked())
                .append(",")


                .append("secured_wifi_session_count")
                .append("=")
                .append(statsView.getSecuredWifiSessions())
                .append(",")


                .append("unsecured_wifi_session_count")
                .append("=")
                .append(statsView.getUnsecuredWifiSessions())
                .append(" where ")

                .append("_id")
                .append("=")
                .append(statsView.getId())
                .toString();
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS with each Column's toString as its definition. An existing
     * table is left as it is, so a column added to UserStatisticsTable later does not appear in an
     * already created table through this call.
     */
    @Override
    public void createTable() throws SQLException {
        StringBuilder tableQuery = new StringBuilder("CREATE TABLE IF NOT EXISTS ");

        tableQuery.append("user_statistics");

        tableQuery.append("(");

        Column[] columns = UserStatisticsTable.getColumns();
        for (int i = 0; i < columns.length; i++) {
            tableQuery.append(columns[i].toString());
            // Puts a comma between definitions but not after the last, so three columns give a, b,
            // c and no trailing separator.
            if (i != columns.length - 1) {
                tableQuery.append(",");
            }
        }

        // The statement is logged at warn level on every call, even when the table already exists.
        tableQuery.append(");");
        LOGGER.warn(new StringBuilder("Recreating table if not exist ").append(tableQuery.toString()).toString());
        this.connection.executeScript(tableQuery.toString());
    }

    /**
     * Unlike the other sums, this uses a half-open window that excludes toDate, and statSource
     * names a source to exclude. Null counts every source.
     */
    @Override
    public long sumDnsLookups(long fromDate, long toDate, String statSource) throws SQLException {
        String scannedByteQuery = buildScannedSumQuery("user_statistics", "dns_lookups", "create_date", fromDate, toDate, statSource);
        // LongColumnMapper reads the scanned alias that buildScannedSumQuery gives the sum, and
        // the result is cast to Long before it is unboxed to the return type.
        return (Long) connection.queryRequired(scannedByteQuery, new LongColumnMapper("scanned"));
    }

    // Sums bytes of rows whose active network is WIFI while the connection type is CELLULAR.
    @Override
    public long sumCellularBytes(long fromDate, long toDate, StatsFilter filter) throws SQLException {
        // Logs the two ordinals that are bound below, at warn level on every call.
        LOGGER.warn("Cellular string: {}  WIFI String: {}", String.valueOf(ConnectionType.CELLULAR.ordinal()), String.valueOf(ConnectionType.WIFI.ordinal()));

        String[] columns = {"sum(bytes_total) as bytes_total"};
        String where = "create_date>=? AND create_date<=? AND active_network=? AND connection_type=?";
        // The network arguments are ordinals, which matches how insert encodes active_network and
        // connection_type.
        String[] args = new String[]{String.valueOf(fromDate), String.valueOf(toDate), String.valueOf(ConnectionType.WIFI.ordinal()), String.valueOf(ConnectionType.CELLULAR.ordinal())};
        // There is no GROUP BY, so the query returns one aggregate row. The filter is then tested
        // against that row, which only carries bytes_total.
        List<ConnectionStatsView> stats = this.queryStats(columns, where, args, null, null, null, false);

        long sum = 0;

        for (ConnectionStatsView currStatsView : stats) {
            if (!((StatsFilter.NameFilter) filter).matches(currStatsView)) continue;
            sum += currStatsView.getBytesTotal();
        }
        return sum;
    }

    @Override
    public void execSql(String sql) throws SQLException {
        // Runs the given text unchanged. getStringById and buildUpdateQuery only return SQL, and
        // this is the method in this class that executes such text.
        this.connection.executeScript(sql);
    }

    /**
     * Same single-row aggregate as sumCellularBytes, without the network conditions, using an
     * inclusive window on both ends. The filter must be a NameFilter, or the cast throws.
     */
    @Override
    public long sumTotalBytes(long fromDate, long toDate, StatsFilter filter) throws SQLException {
        String[] columns = {"sum(bytes_total) as bytes_total"};
        String where = "create_date>=? AND create_date<=?";
        String[] args = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
        List<ConnectionStatsView> stats = this.queryStats(columns, where, args, null, null, null, false);

        long sum = 0;
        for (ConnectionStatsView currStatsView : stats) {
            if (!((StatsFilter.NameFilter) filter).matches(currStatsView)) continue;
            sum += currStatsView.getBytesTotal();
        }
        return sum;
    }

    /**
     * Takes no filter. It is the total that updateBytesInOutServer reports for its window,
     * counting both encrypted and non-encrypted traffic in both directions.
     */
    public long sumAllProtectedBytes(long fromDate, long toDate) throws SQLException {
        String[] columns = {"sum(bytes_in_encrypted) as bytes_in_encrypted",
                "sum(bytes_out_encrypted) as bytes_out_encrypted",
                "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
                "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted"};

        String where = "create_date>=? AND create_date<=?";
        String[] args = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
        List<ConnectionStatsView> stats = this.queryStats(columns, where, args, null, null, null, false);

        long sum = 0;
        for (ConnectionStatsView currStatsView : stats) {
            long bytesInEncrypted = currStatsView.getBytesInEncrypted();
            long bytesOutEncrypted = currStatsView.getBytesOutEncrypted();
            long bytesInNonEncrypted = currStatsView.getBytesInNonEncrypted();
            long bytesOutNonEncrypted = currStatsView.getBytesOutNonEncrypted();

            // Example: 10 encrypted bytes in, 20 encrypted out, 30 plain in and 40 plain out add
            // up to 100.
            sum += bytesInEncrypted + bytesOutEncrypted + bytesInNonEncrypted + bytesOutNonEncrypted;
        }
        return sum;
    }

    /**
     * Every list query in the class passes through here, so the table name and StatsRowMapper are
     * fixed and callers choose only the projection, conditions, grouping and order.
     */
    public final List<ConnectionStatsView> queryStats(String[] cols, String where, String[] args, String groupBy, String having, String orderBy, boolean isDistinct) throws SQLException {
        // The ORDER BY text is inserted as given, so callers can order by a summed alias such as
        // bytes_from_cache_total.
        String sql = SqlQueryBuilder.buildSelect("user_statistics", cols, where, groupBy, null, orderBy, null);
        // The positional args must line up with the ? placeholders in where; isDistinct is passed
        // on to the connection unchanged.
        return connection.queryList(sql, args, new StatsRowMapper(), isDistinct);
    }

    /**
     * Writes the fields by name for the row whose _id matches, and returns the count that the
     * connection reports. statsView must be a ConnectionStats, or the casts throw
     * ClassCastException.
     */
    @Override
    public int update(ConnectionStatsView statsView) throws SQLException {
        RowValues values = new RowValues();
        // An empty string replaces a null source, the same as in insert, so rows written by either
        // path compare equally on stat_source.
        String statSource = ((ConnectionStats) statsView).getStatSource() == null ? "" : ((ConnectionStats) statsView).getStatSource();
        values.put("stat_source", statSource, String.class);

        String referrerDomain = ((ConnectionStats) statsView).getReferrerDomain();
        values.put("referer_domain", referrerDomain, String.class);

        Integer optimization_level = ((ConnectionStats) statsView).getOptimizationLevel();
        values.put("optimization_level", optimization_level, Integer.class);
        String server_region_host = ((ConnectionStats) statsView).getServerRegionHost();
        values.put("server_region_host", server_region_host, String.class);
        Integer server_region_port = ((ConnectionStats) statsView).getServerRegionPort();
        values.put("server_region_port", server_region_port, Integer.class);
        Long bytesFromCache = ((ConnectionStats) statsView).getBytesFromCache();
        values.put("bytes_from_cache_total", bytesFromCache, Long.class);
        Long bytesTotal = ((ConnectionStats) statsView).getBytesTotal();
        values.put("bytes_total", bytesTotal, Long.class);
        Long cachedTime = ((ConnectionStats) statsView).getCachedRequestTime();
        values.put("cached_request_time", cachedTime, Long.class);
        Long nonCachedTime = ((ConnectionStats) statsView).getNoncachedRequestTime();
        values.put("non_cached_request_time", nonCachedTime, Long.class);

        Long origcontent = ((ConnectionStats) statsView).getOriginalContentLength();
        values.put("original_content_length_from_network", origcontent, Long.class);
        Long compressedcontent = ((ConnectionStats) statsView).getCompressedContentLength();
        values.put("compressed_content_length_from_network", compressedcontent, Long.class);

        Long bytesInEncrypted = ((ConnectionStats) statsView).getBytesInEncrypted();
        values.put("bytes_in_encrypted", bytesInEncrypted, Long.class);
        Long bytesOutEncrypted = ((ConnectionStats) statsView).getBytesOutEncrypted();
        values.put("bytes_out_encrypted", bytesOutEncrypted, Long.class);
        Long bytesInNonEncrypted = ((ConnectionStats) statsView).getBytesInNonEncrypted();
        values.put("bytes_in_non_encrypted", bytesInNonEncrypted, Long.class);
        Long bytesOutNonEncrypted = ((ConnectionStats) statsView).getBytesOutNonEncrypted();
        values.put("bytes_out_non_encrypted", bytesOutNonEncrypted, Long.class);

        Integer requestsThrottled = ((ConnectionStats) statsView).getRequestsThrottled();
        values.put("requests_throttled", requestsThrottled, Integer.class);

        Long videoSavings = ((ConnectionStats) statsView).getVideoSavings();
        values.put("video_savings", videoSavings, Long.class);

        Integer videoThrottleRate = ((ConnectionStats) statsView).getVideoThrottleRate();
        values.put("video_throttle_rate", videoThrottleRate, Integer.class);
        Integer protectionLevel = ((ConnectionStats) statsView).getProtectionLevel();
        values.put("protection_level", protectionLevel, Integer.class);

        Long requests = ((ConnectionStats) statsView).getRequests();
        values.put("requests_total", requests, Long.class);

        Long requestsBlocked = ((ConnectionStats) statsView).getRequestsBlocked();
        values.put("requests_blocked", requestsBlocked, Long.class);

        Long securedWifiSessions = ((ConnectionStats) statsView).getSecuredWifiSessions();
        values.put("secured_wifi_session_count", securedWifiSessions, Long.class);
        Long unsecuredWifiSessions = ((ConnectionStats) statsView).getUnsecuredWifiSessions();
        values.put("unsecured_wifi_session_count", unsecuredWifiSessions, Long.class);

        Integer doubletapWinners = ((ConnectionStats) statsView).getDoubletapWinners();
        values.put("doubletap_winners", doubletapWinners, Integer.class);

        Long uncompressedBytes = ((ConnectionStats) statsView).getUncompressedBytes();
        values.put("dns_lookups", uncompressedBytes, Long.class);

        // The update sets no connection_type, create_date or active_network, so those keep their
        // stored values. The id is bound as an argument rather than concatenated.
        int result = this.connection.update("user_statistics", values, "_id=?", new String[]{
                String.valueOf(((ConnectionStats) statsView).getId())
        });

        return result;

    }

    @Override
    public boolean isReadOnly() {
        // Always reports the DAO as writable.
        return false;
    }

    /**
     * The filter must be a NameFilter. The query has no GROUP BY, so the filter tests a single
     * aggregate row that only carries requests_blocked.
     */
    @Override
    public long sumRequestsBlocked(long fromDate, long toDate, StatsFilter filter) throws SQLException {
        String[] columns = {"sum(requests_blocked) as requests_blocked"};
        // The >0 condition leaves out rows with zero or negative counts, so negative values cannot
        // lower the total.
        String where = "create_date>=? AND create_date<=? AND requests_blocked>0";
        String[] args = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
        List<ConnectionStatsView> stats = this.queryStats(columns, where, args, null, null, null, false);

        long sum = 0;
        for (ConnectionStatsView currStatsView : stats) {
            if (!((StatsFilter.NameFilter) filter).matches(currStatsView)) continue;
            sum += currStatsView.getRequestsBlocked();
        }
        return sum;

    }

    /**
     * Window open at fromDate and closed at toDate, ascending by date, across every domain of the
     * given source.
     */
    @Override
    public List<ConnectionStatsView> getStatsBySourceRange(String source, long fromDate, long toDate) throws SQLException {
        String where = "stat_source=? AND create_date>? AND create_date <=?";
        String args[] = new String[]{source, String.valueOf(fromDate), String.valueOf(toDate)};
        String orderBy = "create_date ASC";
        return queryStats(columns, where, args, null, null, orderBy, false);
    }
}
