/*
 * Reads and writes per-domain traffic statistics in the domain_statistic table through the
 * inherited connection, turning each row into or out of a ConnectionMetrics object whose startTime
 * field carries the row's _id. insertStatistic creates a row with zeroed last_post_* snapshot
 * columns and returns a copy holding the new id; updateStatistic rewrites the whole row and stamps
 * update_date with the current time. getPendingForMmc picks rows whose live counters differ from
 * their last_post_* snapshot, and the two batch methods then record either a post-attempt date or
 * a fresh snapshot plus post date, each batch handed to the connection as one DatabaseCommand.
 * Bulk reads page through the table in chunks sized by the global SQL limit setting.
 */
package app.agent.db.mapping;

import app.sql.SqlQueryBuilder;
import com.velledex.common.config.MoboConfigInstance;

import app.agent.common.util.Counter;
import f.g.q.j.database.DatabaseCommand;
import f.g.q.j.database.ResponseStore;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;
import app.cache.stats2.ConnectionMetrics;
import app.cache.stats2.TimedName;
import app.db.schema.Column;
import app.stats.schema.DomainStatisticTable;
import app.prefs.Diagnostics;
import app.logging.LoggerProvider;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Every query, update, insert and delete goes through the connection field inherited from
 * AbstractSqlDao; the only instance state is the column list built once in the constructor.
 */
public class DomainStatisticDao extends AbstractSqlDao implements ResponseStore {

    public static final Logger log =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(DomainStatisticDao.class.getName());

    /**
     * Column names in the order DomainStatisticTable.getColumns() yields them; getCreatedBetween
     * selects exactly these columns rather than using *.
     */
    public final String[] columns;

    public DomainStatisticDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
        List<String> cols = new LinkedList<>();

        // One name per Column, so the array keeps the table definition's column order.
        for (Column column : DomainStatisticTable.getColumns()) {
            cols.add(column.name);
        }

        // Passing a zero-length array lets toArray allocate a String[] of the exact size, one
        // entry per table column.
        this.columns = cols.toArray(new String[0]);

    }

    /**
     * Returns the cacheHits value of the row with the greatest update_date, or 0 when the table
     * has no rows. insertStatistic writes cacheHits into update_date, so this is the field paired
     * with that column on the write side.
     */
    public long getLatestUpdateDate() throws SQLException {
        String qry = "SELECT * FROM domain_statistic ORDER BY update_date DESC LIMIT 1";
        List<ConnectionMetrics> domainStatistics = connection.queryList(qry, new String[0], new TrafficStatsMapper(), false);

        long ret = 0;
        // The size check avoids get(0) on an empty result and leaves 0 as the answer.
        if (domainStatistics.size() > 0) {
            ret = domainStatistics.get(0).cacheHits;
        }
        return ret;
    }

    /**
     * Runs the summary query with the access point id bound as its single parameter in text form,
     * and turns each row into a TimedName through DomainTotalsMapper.
     */
    public List<TimedName> getTotalsByAccessPoint(int accessPointId) throws SQLException {
        return connection.queryList(
                DomainStatisticTable.SUMMARY_QUERY,
                new String[] {String.valueOf(accessPointId)},
                new DomainTotalsMapper(),
                false);
    }

    /**
     * Sets attempt_post_to_mmc_date to date on every row in list and returns the total number of
     * rows the updates touched. An empty list returns 0 at once, so no command reaches the
     * connection. Example: three statistics whose ids each match one row give 3; an id with no
     * matching row adds 0.
     */
    public int updateAttemptPostDateAll(final List<ConnectionMetrics> list, final long date) throws SQLException {
        if (list.size() == 0) {
            return 0;
        }

        final Counter counterRef;
        // Both names refer to the same Counter; the anonymous command adds to it through the final
        // reference, and its count is read once execute has returned.
        final Counter counter = counterRef = new Counter();

        // The per-row updates are gathered into one DatabaseCommand and handed to
        // connection.execute once, rather than issuing a separate call per row.
        DatabaseCommand command = new DatabaseCommand() {

            @Override
            public void execute() throws SQLException {

                for (ConnectionMetrics domainStatistic : list) {
                    try {
                        counterRef.add(updateAttemptPostDate(domainStatistic, date));
                    } catch (RuntimeException e) {
                        // execute may throw only SQLException, so an unchecked failure from an
                        // update is wrapped and rethrown; the loop stops there and later entries
                        // in the list are not updated.
                        throw new SQLException(e);
                    }
                }
            }

        };

        connection.execute(command);

        return counter.count;
    }

    /**
     * Changes only attempt_post_to_mmc_date on the row whose _id equals startTime. With a nonzero
     * date the row stops matching getPendingForMmc, which requires that column to be 0; passing 0
     * leaves the row eligible.
     */
    private int updateAttemptPostDate(ConnectionMetrics domainStatistic, long date) throws SQLException {

        RowValues rowValues = new RowValues();
        rowValues.put("attempt_post_to_mmc_date", date);

        String whereClause = "_id=?";
        // startTime holds the row id that insertStatistic copies onto the object it returns; an id
        // with no matching row updates nothing and yields 0.
        String[] whereParams = new String[] {String.valueOf(domainStatistic.startTime)};

        int count = connection.update("domain_statistic", rowValues, whereClause, whereParams);

        return count;
    }

    /**
     * Same batching and exception wrapping as updateAttemptPostDateAll, but each row receives a
     * new last-post snapshot through updateLastPostStats; an empty list returns 0 without touching
     * the connection.
     */
    public int updateLastPostStatsAll(final List<ConnectionMetrics> list, final long date) throws SQLException {

        if (list.size() == 0) {
            return 0;
        }

        final Counter counterRef;
        final Counter counter = counterRef = new Counter();
        DatabaseCommand command = new DatabaseCommand() {

            @Override
            public void execute() throws SQLException {

                for (ConnectionMetrics domainStatistic : list) {
                    try {
                        counterRef.add(updateLastPostStats(domainStatistic, date));
                    } catch (RuntimeException e) {
                        throw new SQLException(e);
                    }
                }
            }

        };

        connection.execute(command);

        return counter.count;
    }

    /**
     * Copies each live counter into its last_post_* column, taking the same field that
     * updateStatistic writes into the live column of that name; for example networkTime goes to
     * bytes_in_total there and to last_post_bytes_in_total here. Run with the object last stored,
     * this makes every pair compared in getPendingForMmc equal, so the row drops out of that query
     * until a counter moves again. post_to_mmc_date is set to date as well.
     */
    private int updateLastPostStats(ConnectionMetrics domainStatistic, long date) throws SQLException {

        RowValues rowValues = new RowValues();
        rowValues.put("last_post_bytes_in_total", domainStatistic.networkTime);
        rowValues.put("last_post_bytes_in_cachable", domainStatistic.requestsCompleted);
        rowValues.put("last_post_bytes_out_total", domainStatistic.bytesOutTotal);
        rowValues.put("last_post_bytes_out_cachable", domainStatistic.bytesInCache);
        rowValues.put("last_post_bytes_out_from_cache", domainStatistic.cachedRequests);
        rowValues.put("last_post_bytes_in_from_cache", domainStatistic.cacheBytes);
        rowValues.put("last_post_requests_total", domainStatistic.securedSessions);
        rowValues.put("last_post_requests_blocked", domainStatistic.unsecuredSessions);
        rowValues.put("last_post_requests_cachable", domainStatistic.requests);
        rowValues.put("last_post_responses_chunked_processed", domainStatistic.securedWifi);
        rowValues.put(
                "last_post_bytes_in_from_network_chunked_processed", domainStatistic.savedBytes);
        rowValues.put("last_post_open_connections_count", domainStatistic.unsecuredWifi);
        rowValues.put("last_post_open_connections_duration", domainStatistic.totalRequests);
        rowValues.put("last_post_requests_served_from_cache", domainStatistic.cachedBytesTotal);
        rowValues.put("last_post_duration_millis", domainStatistic.bytesOutSecured);
        rowValues.put("last_post_duration_millis_from_cache", domainStatistic.securedWifiSessions);
        rowValues.put(
                "last_post_original_content_length_from_network", domainStatistic.redirectTime);
        rowValues.put(
                "last_post_compressed_content_length_from_network", domainStatistic.cachedBytes);
        rowValues.put("last_post_compressed_requests_total", domainStatistic.networkBytes);
        rowValues.put(
                "last_post_compressed_requests_larger_than_original",
                domainStatistic.originalBytes);
        rowValues.put("last_post_bytes_out_encrypted", domainStatistic.bytesTotal);
        rowValues.put("last_post_bytes_in_encrypted", domainStatistic.bytesInNonEncrypted);
        rowValues.put("last_post_bytes_out_non_encrypted", domainStatistic.noncachedRequestTime);
        rowValues.put("last_post_bytes_in_non_encrypted", domainStatistic.compressedLength);
        rowValues.put("last_post_doubletapped_connections", domainStatistic.blockedRequests);
        rowValues.put("last_post_doubletap_winners", domainStatistic.errorCount);
        rowValues.put("last_post_lb_threshold_diff", domainStatistic.cachedResponseTime);
        rowValues.put("last_post_connections", domainStatistic.cachedRequestTime);
        rowValues.put("last_post_dt_switches", domainStatistic.requestsThrottled);
        rowValues.put("post_to_mmc_date", date);

        // Rows are matched by _id against startTime, the same key every update method in this
        // class uses.
        String whereClause = "_id=?";
        String[] whereParams = new String[] {String.valueOf(domainStatistic.startTime)};

        int count = connection.update("domain_statistic", rowValues, whereClause, whereParams);

        return count;
    }

    /**
     * Removes rows from daily_domain_statistic, not domain_statistic, whose domain equals the
     * argument, and logs how many were deleted.
     */
    public void deleteByDomain(String domain) throws SQLException {
        String where = "domain = ?";
        String[] whereParams = new String[] {domain};
        int count = connection.delete("daily_domain_statistic", where, whereParams);
        log.info("Deleted " + count + " rows from daily_domain_statistic");
    }

    /**
     * Returns every domain_statistic row for the domain in a single query with no paging, so the
     * list grows with the number of rows stored for it.
     */
    public List<ConnectionMetrics> getByDomain(String domain) throws SQLException {
        String sql = "SELECT * FROM domain_statistic WHERE domain = ?";
        return connection.queryList(sql, new String[] {domain}, new TrafficStatsMapper(), false);
    }

    /**
     * Collects rows whose create_date lies between fromDate and toDate, both ends included,
     * fetching them page by page with an offset and a page size.
     */
    public List<ConnectionMetrics> getCreatedBetween(long fromDate, long toDate) throws SQLException {

        List<ConnectionMetrics> ret = new LinkedList<>();

        // The page count comes from the size of the whole table, not from the rows inside the date
        // range, so later pages may come back empty and add nothing.
        String sql = "select count(*) as cnt from domain_statistic";
        Integer cnt = (Integer) connection.queryRequired(sql, new IntegerColumnMapper("cnt"));

        if (cnt > 0) {
            // The paging clause travels inside the where text; its two placeholders take the
            // offset and the page size as the third and fourth bind values.
            String where = "create_date >=? AND create_date <=? LIMIT ?, ?";
            String qry = SqlQueryBuilder.buildSelect(
                    "domain_statistic", columns, where, null, null, null, null);

            // Page size from the global configuration; it serves both as the LIMIT row count and
            // as the step between offsets.
            int limit = MoboConfigInstance.get().getGlobal().getSqlimit();

            // Example: cnt 250 with limit 100 runs offsets 0, 100 and 200, three queries, each
            // adding up to 100 rows to ret in page order.
            for (int offset = 0; offset < cnt; offset = offset + limit) {
                String[] params = new String[] {
                    String.valueOf(fromDate), String.valueOf(toDate), Integer.toString(offset), Integer.toString(limit)
                };
                ret.addAll(connection.queryList(qry, params, new TrafficStatsMapper(), false));
            }
        }

        return ret;
    }

    /**
     * Selects up to count rows that still need posting: no post attempt recorded, post_to_mmc_date
     * different from lastPostDate, update_date either 0 or earlier than cutoffDate, and at least
     * one live counter different from its last_post_* snapshot. Rows come oldest update_date
     * first, and count is bound as text into the LIMIT.
     */
    public List<ConnectionMetrics> getPendingForMmc(long lastPostDate, long cutoffDate, String count)
            throws SQLException {

        // A row fresh from insertStatistic passes the change test as soon as any compared counter
        // is nonzero, because all its snapshot columns start at 0; for example bytes_in_total 500
        // against last_post_bytes_in_total 0.
        String qry = "SELECT * FROM domain_statistic WHERE"
                + " attempt_post_to_mmc_date == 0 AND post_to_mmc_date != ? AND"
                + " ((update_date = 0 OR update_date < ?) AND"
                +
                // new bytes so post
                " (bytes_in_total != last_post_bytes_in_total OR bytes_in_cachable != last_post_bytes_in_cachable OR"
                + " bytes_out_total != last_post_bytes_out_total OR bytes_out_cachable != last_post_bytes_out_cachable OR"
                + " bytes_out_from_cache != last_post_bytes_out_from_cache OR"
                + " bytes_in_from_cache != last_post_bytes_in_from_cache OR"
                + " requests_total != last_post_requests_total OR requests_blocked != last_post_requests_blocked OR"
                + " requests_cachable != last_post_requests_cachable OR"
                + " responses_chunked_processed != last_post_responses_chunked_processed OR"
                + " bytes_in_from_network_chunked_processed != last_post_bytes_in_from_network_chunked_processed OR"
                + " open_connections_count != last_post_open_connections_count OR"
                + " open_connections_duration != last_post_open_connections_duration OR"
                + " duration_millis != last_post_duration_millis OR"
                + " duration_millis_from_cache != last_post_duration_millis_from_cache OR"
                + " bytes_out_encrypted != last_post_bytes_out_encrypted OR"
                + " bytes_in_encrypted != last_post_bytes_in_encrypted OR"
                + " bytes_out_non_encrypted != last_post_bytes_out_non_encrypted OR"
                + " bytes_in_non_encrypted != last_post_bytes_in_non_encrypted OR"
                + " connections != last_post_connections OR"
                + " doubletap_winners != last_post_doubletap_winners OR"
                + " lb_threshold_diff != last_post_lb_threshold_diff OR"
                + " dt_switches != last_post_dt_switches))"
                + " ORDER BY update_date LIMIT ?";

        // Bind values must follow the placeholder order in the text: lastPostDate, then
        // cutoffDate, then the LIMIT count.
        return connection.queryList(qry, new String[] {String.valueOf(lastPostDate), String.valueOf(cutoffDate), count},
                new TrafficStatsMapper(), false);
    }

    /**
     * Rewrites the row whose _id equals startTime, stamps update_date with the current time and
     * returns the number of rows changed. Unlike updateLastPostStats, it also overwrites the
     * last_post_* snapshot columns and both post-date columns from other fields of the object, so
     * those fields must hold the values meant to stay in the row.
     */
    public int updateStatistic(ConnectionMetrics domainStatistic) throws SQLException {

        RowValues rowValues = new RowValues();
        rowValues.put("domain", domainStatistic.statSource);
        rowValues.put("stat_source", domainStatistic.referrerDomain);
        rowValues.put("stat_source_name", domainStatistic.userAgent);
        // Enums are stored by ordinal, so reordering the constants of connType's type would change
        // what values already stored mean; a null enum is stored as null.
        rowValues.put(
                "connection_type",
                domainStatistic.connType == null ? null : Long.valueOf(domainStatistic.connType.ordinal()));
        // A null serverHost is written as the text UNKNOWN rather than null.
        rowValues.put(
                "connection_sub_type",
                domainStatistic.serverHost == null ? "UNKNOWN" : domainStatistic.serverHost);
        // Booleans are stored as the longs 1 and 0.
        rowValues.put("is_tunnelled", domainStatistic.cacheEnabled ? 1L : 0L);
        rowValues.put("is_domain_cached", domainStatistic.secure ? 1L : 0L);
        rowValues.put("operating_mode", domainStatistic.serverRegion);
        rowValues.put("optimization_level", domainStatistic.proxyPort);
        rowValues.put("server_region_host", domainStatistic.protectionId);
        rowValues.put("server_region_port", domainStatistic.cdnCount);
        rowValues.put("bytes_in_total", domainStatistic.networkTime);
        rowValues.put("bytes_in_cachable", domainStatistic.requestsCompleted);
        rowValues.put("bytes_out_total", domainStatistic.bytesOutTotal);
        rowValues.put("bytes_out_cachable", domainStatistic.bytesInCache);
        rowValues.put("bytes_out_from_cache", domainStatistic.cachedRequests);
        rowValues.put("bytes_in_from_cache", domainStatistic.cacheBytes);
        rowValues.put("requests_total", domainStatistic.securedSessions);
        rowValues.put("requests_blocked", domainStatistic.unsecuredSessions);
        rowValues.put("requests_cachable", domainStatistic.requests);
        rowValues.put("doubletapped_connections", domainStatistic.blockedRequests);
        rowValues.put("responses_chunked_processed", domainStatistic.securedWifi);
        rowValues.put("bytes_in_from_network_chunked_processed", domainStatistic.savedBytes);
        rowValues.put("open_connections_count", domainStatistic.unsecuredWifi);
        rowValues.put("open_connections_duration", domainStatistic.totalRequests);
        rowValues.put("duration_millis", domainStatistic.bytesOutSecured);
        rowValues.put("duration_millis_from_cache", domainStatistic.securedWifiSessions);
        rowValues.put("last_post_bytes_in_total", domainStatistic.originalContentLength);
        rowValues.put("last_post_bytes_in_cachable", domainStatistic.activeNetworkTime);
        rowValues.put("last_post_bytes_out_total", domainStatistic.serverLatency);
        rowValues.put("last_post_bytes_out_cachable", domainStatistic.unsecuredWifiSessions);
        rowValues.put("last_post_bytes_out_from_cache", domainStatistic.bytesOutCached);
        rowValues.put("last_post_bytes_in_from_cache", domainStatistic.connectionTimeMillis);
        rowValues.put("last_post_requests_total", domainStatistic.videoBytes);
        rowValues.put("last_post_requests_blocked", domainStatistic.proxyBytes);
        rowValues.put("last_post_requests_cachable", domainStatistic.throttleTime);
        rowValues.put("last_post_doubletapped_connections", domainStatistic.doubletapConnections);
        rowValues.put("last_post_responses_chunked_processed", domainStatistic.dnsTime);
        rowValues.put(
                "last_post_bytes_in_from_network_chunked_processed", domainStatistic.dataSaved);
        rowValues.put("last_post_open_connections_count", domainStatistic.sslTime);
        rowValues.put("last_post_open_connections_duration", domainStatistic.connectTime);
        rowValues.put("last_post_duration_millis", domainStatistic.ttfb);
        rowValues.put("last_post_duration_millis_from_cache", domainStatistic.bytesOutEncrypted);
        // update_date always takes the current time here, and it is this value that the
        // update_date < cutoff test in getPendingForMmc compares.
        rowValues.put("update_date", new Date().getTime());
        rowValues.put("post_to_mmc_date", domainStatistic.downloadBytes);
        rowValues.put("attempt_post_to_mmc_date", domainStatistic.uploadBytes);
        rowValues.put("last_post_requests_served_from_cache", domainStatistic.bytesInSecured);
        rowValues.put("requests_served_from_cache", domainStatistic.cachedBytesTotal);
        rowValues.put("original_content_length_from_network", domainStatistic.redirectTime);
        rowValues.put("compressed_content_length_from_network", domainStatistic.cachedBytes);
        rowValues.put("compressed_requests_total", domainStatistic.networkBytes);
        rowValues.put("compressed_requests_larger_than_original", domainStatistic.originalBytes);
        rowValues.put("last_post_original_content_length_from_network", domainStatistic.retryTotal);
        rowValues.put(
                "last_post_compressed_content_length_from_network", domainStatistic.pingTime);
        rowValues.put("last_post_compressed_requests_total", domainStatistic.pingCount);
        rowValues.put(
                "last_post_compressed_requests_larger_than_original", domainStatistic.delayTime);
        rowValues.put("requests_throttled", domainStatistic.doubletapWinners);
        rowValues.put("video_savings", domainStatistic.sessionBytes);
        rowValues.put("video_throttle_rate", domainStatistic.protectionLevel);
        rowValues.put("last_post_requests_throttled", domainStatistic.videoThrottleRate);
        rowValues.put("last_post_video_savings", domainStatistic.socketTime);
        rowValues.put("protection_level", domainStatistic.queueDepth);
        rowValues.put("bytes_out_encrypted", domainStatistic.bytesTotal);
        rowValues.put("bytes_in_encrypted", domainStatistic.bytesInNonEncrypted);
        rowValues.put("bytes_out_non_encrypted", domainStatistic.noncachedRequestTime);
        rowValues.put("bytes_in_non_encrypted", domainStatistic.compressedLength);
        rowValues.put("last_post_bytes_out_encrypted", domainStatistic.bytesInEncrypted);
        rowValues.put("last_post_bytes_in_encrypted", domainStatistic.requestsTotal);
        rowValues.put("last_post_bytes_out_non_encrypted", domainStatistic.sessionsTotal);
        rowValues.put("last_post_bytes_in_non_encrypted", domainStatistic.responseBytes);
        rowValues.put("forwarded_requests_total", domainStatistic.requestTimeouts);
        rowValues.put("last_post_forwarded_requests_total", domainStatistic.handshakeCount);
        rowValues.put("network_access_point_id", domainStatistic.contentLength);
        // Stored as an ordinal in the same way as connection_type, with null kept as null.
        rowValues.put(
                "active_network",
                domainStatistic.connectionType == null ? null : Long.valueOf(domainStatistic.connectionType.ordinal()));
        rowValues.put("doubletap_winners", domainStatistic.errorCount);
        rowValues.put("last_post_doubletap_winners", domainStatistic.redirectCount);
        rowValues.put("signal_level", domainStatistic.dnsLookups);
        rowValues.put("bond_mode", domainStatistic.optimizationLevel);
        rowValues.put("lb_threshold_diff", domainStatistic.cachedResponseTime);
        rowValues.put("last_post_lb_threshold_diff", domainStatistic.videoSavings);
        rowValues.put("connections", domainStatistic.cachedRequestTime);
        rowValues.put("last_post_connections", domainStatistic.bytesFromCache);
        rowValues.put("dt_switches", domainStatistic.requestsThrottled);
        rowValues.put("last_post_dt_switches", domainStatistic.requestsBlocked);
        rowValues.put("dns_lookups", domainStatistic.bytesOutNonEncrypted);

        String whereClause = "_id=?";
        String[] whereParams = new String[] {String.valueOf(domainStatistic.startTime)};

        int count = connection.update("domain_statistic", rowValues, whereClause, whereParams);

        return count;
    }

    /**
     * Passing no where clause deletes every row of domain_statistic; the count is then logged.
     */
    public void deleteAll() throws SQLException {
        int count = connection.delete("domain_statistic", null, null);
        log.info("Deleted " + count + " rows from domain_statistic");
    }

    /**
     * Loads the whole table page by page, ordered by domain, so every row ends up held in memory
     * at once in the returned list.
     */
    public List<ConnectionMetrics> getAll() throws SQLException {

        Diagnostics.assertWithMessage(true, "Do not call in PT, uses too much memory");

        List<ConnectionMetrics> ret = new LinkedList<>();

        String sql = "select count(*) as cnt from domain_statistic";
        // Counting first sets how many pages to fetch; with 0 rows no select runs and an empty
        // list is returned.
        Integer cnt = (Integer) connection.queryRequired(sql, new IntegerColumnMapper("cnt"));

        if (cnt > 0) {
            String qry = "SELECT * FROM domain_statistic ORDER BY domain LIMIT ?, ?";
            int limit = MoboConfigInstance.get().getGlobal().getSqlimit();

            // Same offset stepping as getCreatedBetween, but with no filter, so the count covers
            // exactly the rows being paged over.
            for (int offset = 0; offset < cnt; offset = offset + limit) {
                String[] params = new String[] {Integer.toString(offset), Integer.toString(limit)};
                ret.addAll(connection.queryList(qry, params, new TrafficStatsMapper(), false));
            }
        }

        return ret;
    }

    /**
     * Inserts a new row from the object's live counters and settings, with every last_post_*
     * snapshot column set to 0, create_date set to now and update_date taken from cacheHits.
     * Returns a fresh ConnectionMetrics whose startTime holds the generated _id, which the update
     * methods need to find the row again.
     */
    public ConnectionMetrics insertStatistic(ConnectionMetrics domainStatistic) throws SQLException {

        RowValues rowValues = new RowValues();

        rowValues.put("domain", domainStatistic.statSource);
        rowValues.put("stat_source", domainStatistic.referrerDomain);
        rowValues.put("stat_source_name", domainStatistic.userAgent);
        rowValues.put(
                "connection_type",
                domainStatistic.connType == null ? null : Long.valueOf(domainStatistic.connType.ordinal()));
        rowValues.put(
                "connection_sub_type",
                domainStatistic.serverHost == null ? "UNKNOWN" : domainStatistic.serverHost);
        rowValues.put("is_tunnelled", domainStatistic.cacheEnabled ? 1L : 0L);
        rowValues.put("operating_mode", domainStatistic.serverRegion);
        rowValues.put("is_domain_cached", domainStatistic.secure ? 1L : 0L);
        rowValues.put("optimization_level", domainStatistic.proxyPort);
        rowValues.put("server_region_host", domainStatistic.protectionId);
        rowValues.put("server_region_port", domainStatistic.cdnCount);
        rowValues.put("bytes_in_total", domainStatistic.networkTime);
        rowValues.put("bytes_in_cachable", domainStatistic.requestsCompleted);
        rowValues.put("bytes_out_total", domainStatistic.bytesOutTotal);
        rowValues.put("bytes_out_cachable", domainStatistic.bytesInCache);
        rowValues.put("bytes_out_from_cache", domainStatistic.cachedRequests);
        rowValues.put("bytes_in_from_cache", domainStatistic.cacheBytes);
        rowValues.put("requests_total", domainStatistic.securedSessions);
        rowValues.put("requests_blocked", domainStatistic.unsecuredSessions);
        rowValues.put("requests_cachable", domainStatistic.requests);
        rowValues.put("doubletapped_connections", domainStatistic.blockedRequests);
        rowValues.put("responses_chunked_processed", domainStatistic.securedWifi);
        rowValues.put("bytes_in_from_network_chunked_processed", domainStatistic.savedBytes);
        rowValues.put("open_connections_count", domainStatistic.unsecuredWifi);
        rowValues.put("open_connections_duration", domainStatistic.totalRequests);
        rowValues.put("duration_millis", domainStatistic.bytesOutSecured);
        rowValues.put("duration_millis_from_cache", domainStatistic.securedWifiSessions);
        rowValues.put("bytes_out_encrypted", domainStatistic.bytesTotal);
        rowValues.put("bytes_in_encrypted", domainStatistic.bytesInNonEncrypted);
        rowValues.put("bytes_out_non_encrypted", domainStatistic.noncachedRequestTime);
        rowValues.put("bytes_in_non_encrypted", domainStatistic.compressedLength);
        // Snapshot columns start at 0 whatever the object holds, so the first post compares live
        // counters against zero.
        rowValues.put("last_post_bytes_in_total", 0);
        rowValues.put("last_post_bytes_in_cachable", 0);
        rowValues.put("last_post_bytes_out_total", 0);
        rowValues.put("last_post_bytes_out_cachable", 0);
        rowValues.put("last_post_bytes_out_from_cache", 0);
        rowValues.put("last_post_bytes_in_from_cache", 0);
        rowValues.put("last_post_requests_total", 0);
        rowValues.put("last_post_requests_blocked", 0);
        rowValues.put("last_post_requests_cachable", 0);
        rowValues.put("last_post_doubletapped_connections", 0);
        rowValues.put("last_post_responses_chunked_processed", 0);
        rowValues.put("last_post_bytes_in_from_network_chunked_processed", 0);
        rowValues.put("last_post_open_connections_count", 0);
        rowValues.put("last_post_open_connections_duration", 0);
        rowValues.put("last_post_duration_millis", 0);
        rowValues.put("last_post_duration_millis_from_cache", 0);
        rowValues.put("last_post_bytes_out_encrypted", 0);
        rowValues.put("last_post_bytes_in_encrypted", 0);
        rowValues.put("last_post_bytes_out_non_encrypted", 0);
        rowValues.put("last_post_bytes_in_non_encrypted", 0);
        rowValues.put("create_date", new Date().getTime());
        rowValues.put("update_date", domainStatistic.cacheHits);
        // The post dates come from downloadBytes and uploadBytes; a nonzero uploadBytes makes the
        // new row fail the attempt_post_to_mmc_date == 0 test in getPendingForMmc.
        rowValues.put("post_to_mmc_date", domainStatistic.downloadBytes);
        rowValues.put("attempt_post_to_mmc_date", domainStatistic.uploadBytes);
        rowValues.put("requests_served_from_cache", domainStatistic.cachedBytesTotal);
        rowValues.put("last_post_requests_served_from_cache", domainStatistic.bytesInSecured);
        rowValues.put("original_content_length_from_network", domainStatistic.redirectTime);
        rowValues.put("compressed_content_length_from_network", domainStatistic.cachedBytes);
        rowValues.put("compressed_requests_total", domainStatistic.networkBytes);
        rowValues.put("compressed_requests_larger_than_original", domainStatistic.originalBytes);
        rowValues.put("requests_throttled", domainStatistic.doubletapWinners);
        rowValues.put("video_savings", domainStatistic.sessionBytes);
        rowValues.put("video_throttle_rate", domainStatistic.protectionLevel);
        rowValues.put("last_post_original_content_length_from_network", 0);
        rowValues.put("last_post_compressed_content_length_from_network", 0);
        rowValues.put("last_post_compressed_requests_total", 0);
        rowValues.put("last_post_compressed_requests_larger_than_original", 0);
        rowValues.put("last_post_requests_throttled", 0);
        rowValues.put("last_post_video_savings", 0);
        rowValues.put("protection_level", domainStatistic.queueDepth);
        rowValues.put("forwarded_requests_total", domainStatistic.requestTimeouts);
        rowValues.put("last_post_forwarded_requests_total", 0);
        rowValues.put("network_access_point_id", domainStatistic.contentLength);
        rowValues.put(
                "active_network",
                domainStatistic.connectionType == null ? null : Long.valueOf(domainStatistic.connectionType.ordinal()));
        rowValues.put("doubletap_winners", domainStatistic.errorCount);
        rowValues.put("last_post_doubletap_winners", 0);
        rowValues.put("signal_level", domainStatistic.dnsLookups);
        rowValues.put("bond_mode", domainStatistic.optimizationLevel);
        rowValues.put("lb_threshold_diff", domainStatistic.cachedResponseTime);
        rowValues.put("last_post_lb_threshold_diff", 0);
        rowValues.put("connections", domainStatistic.cachedRequestTime);
        rowValues.put("last_post_connections", 0);
        rowValues.put("dt_switches", domainStatistic.requestsThrottled);
        rowValues.put("last_post_dt_switches", 0);
        rowValues.put("dns_lookups", domainStatistic.bytesOutNonEncrypted);

        log.debug(
                "Create new Domain Statistic - domain={}, networkAccessPointId={}",
                domainStatistic.statSource,
                domainStatistic.contentLength);
        // The id returned by insert becomes startTime on the copy built below.
        long _id = connection.insert("domain_statistic", rowValues);

        // The copy is built field by field instead of returning the argument: unsecuredWifi,
        // totalRequests, downloadBytes, uploadBytes and redirectCount are set to 0 rather than
        // copied, and fields not assigned here keep whatever a new ConnectionMetrics starts with,
        // so the copy need not match what was written.
        ConnectionMetrics persistedStatistic = new ConnectionMetrics();
        persistedStatistic.statSource = domainStatistic.statSource;
        persistedStatistic.referrerDomain = domainStatistic.referrerDomain;
        persistedStatistic.userAgent = domainStatistic.userAgent;
        persistedStatistic.connType = domainStatistic.connType;
        persistedStatistic.serverHost = domainStatistic.serverHost;
        persistedStatistic.cacheEnabled = domainStatistic.cacheEnabled;
        persistedStatistic.serverRegion = domainStatistic.serverRegion;
        persistedStatistic.secure = domainStatistic.secure;
        persistedStatistic.proxyPort = domainStatistic.proxyPort;
        persistedStatistic.protectionId = domainStatistic.protectionId;
        persistedStatistic.cdnCount = domainStatistic.cdnCount;
        persistedStatistic.networkTime = domainStatistic.networkTime;
        persistedStatistic.requestsCompleted = domainStatistic.requestsCompleted;
        persistedStatistic.bytesOutTotal = domainStatistic.bytesOutTotal;
        persistedStatistic.bytesInCache = domainStatistic.bytesInCache;
        persistedStatistic.cachedRequests = domainStatistic.cachedRequests;
        persistedStatistic.cacheBytes = domainStatistic.cacheBytes;
        persistedStatistic.securedSessions = domainStatistic.securedSessions;
        persistedStatistic.unsecuredSessions = domainStatistic.unsecuredSessions;
        persistedStatistic.requests = domainStatistic.requests;
        persistedStatistic.blockedRequests = domainStatistic.blockedRequests;
        persistedStatistic.securedWifi = domainStatistic.securedWifi;
        persistedStatistic.savedBytes = domainStatistic.savedBytes;
        persistedStatistic.unsecuredWifi = 0L;
        persistedStatistic.totalRequests = 0L;
        persistedStatistic.cacheHits = domainStatistic.cacheHits;
        persistedStatistic.downloadBytes = 0L;
        persistedStatistic.uploadBytes = 0L;
        persistedStatistic.cachedBytesTotal = domainStatistic.cachedBytesTotal;
        persistedStatistic.bytesOutSecured = domainStatistic.bytesOutSecured;
        persistedStatistic.securedWifiSessions = domainStatistic.securedWifiSessions;
        persistedStatistic.redirectTime = domainStatistic.redirectTime;
        persistedStatistic.cachedBytes = domainStatistic.cachedBytes;
        persistedStatistic.requestTimeouts = domainStatistic.requestTimeouts;
        persistedStatistic.networkBytes = domainStatistic.networkBytes;
        persistedStatistic.originalBytes = domainStatistic.originalBytes;
        persistedStatistic.bytesTotal = domainStatistic.bytesTotal;
        persistedStatistic.bytesInNonEncrypted = domainStatistic.bytesInNonEncrypted;
        persistedStatistic.noncachedRequestTime = domainStatistic.noncachedRequestTime;
        persistedStatistic.compressedLength = domainStatistic.compressedLength;
        persistedStatistic.doubletapWinners = domainStatistic.doubletapWinners;
        persistedStatistic.sessionBytes = domainStatistic.sessionBytes;
        persistedStatistic.protectionLevel = domainStatistic.protectionLevel;
        persistedStatistic.queueDepth = domainStatistic.queueDepth;
        persistedStatistic.contentLength = domainStatistic.contentLength;
        persistedStatistic.connectionType = domainStatistic.connectionType;
        persistedStatistic.errorCount = domainStatistic.errorCount;
        persistedStatistic.redirectCount = 0;
        persistedStatistic.dnsLookups = domainStatistic.dnsLookups;
        persistedStatistic.optimizationLevel = domainStatistic.optimizationLevel;
        persistedStatistic.cachedResponseTime = domainStatistic.cachedResponseTime;
        persistedStatistic.cachedRequestTime = domainStatistic.cachedRequestTime;
        persistedStatistic.requestsThrottled = domainStatistic.requestsThrottled;
        persistedStatistic.startTime = _id;
        persistedStatistic.bytesOutNonEncrypted = domainStatistic.bytesOutNonEncrypted;
        return persistedStatistic;
    }

    /**
     * Turns one summary row into a TimedName whose name is the domain and whose createdAt is that
     * row's update_date.
     */
    public static class DomainTotalsMapper implements RowMapper {

        @Override
        public Object mapRow(RowReader rowReader) throws SQLException {
            TimedName ret = new TimedName();

            ret.name = rowReader.getStringByName("domain");
            // the totals columns are read but not kept
            rowReader.getLongByName("bytes_in_total");
            rowReader.getLongByName("bytes_out_total");
            rowReader.getLongByName("bytes_out_from_cache");
            // createdAt is filled from update_date, not from create_date.
            ret.createdAt = rowReader.getLongByName("update_date");

            return ret;
        }
    }
}
