/*
 * Stores and reads per-domain traffic statistics in the monthly_statistics table. insert and
 * update write one row from a ConnectionStatsView, the get methods return lists of rows, and the
 * sum methods return one total over a create_date range. Every list read goes through query, which
 * builds a SELECT on this table and maps each result row with StatisticsRowMapper, so a projection
 * may hold any subset of columns. Aggregate reads alias each summed column back to its plain name
 * so the mapper still finds it. getStringById and buildUpdateQuery only produce SQL text, which
 * execSql can run, and isReadOnly keeps a weekly timestamp in the preferences held by
 * StatsSettings.
 */
package app.agent.db.mapping;

import app.sql.SqlQueryBuilder;
import com.velledex.agent.messaging.model.ConnectionType;

import app.prefs.Clock;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.datausage.stats.StatsFilter;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;
import app.db.schema.Column;
import app.stats.schema.MonthlyStatisticsTable;
import app.cache.stats2.ConnectionStats;
import app.cache.stats2.ConnectionStatsView;
import app.cache.stats2.MonthlyStats;
import f.g.q.j.database.AccountFileDao;
import app.util.ArrayFilters;
import app.util.StringUtils;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * DAO for rows of the monthly_statistics table.
 */
public class MonthlyStatisticsDao extends AbstractSqlDao implements AccountFileDao {
   /**
    * Shared class logger; deleteAll and createTable report through it.
    */
   public static final Logger LOGGER =
         LoggerProvider.INSTANCE.loggerFactory.getLogger(MonthlyStatisticsDao.class.getName());

   /**
    * Projection for getStatsBetween, which groups by referer_domain and stat_source. Each counter
    * is wrapped in sum() and aliased to its own column name, so StatisticsRowMapper reads the
    * group total under the same name it uses for a single row. Adding a counter here needs the
    * same alias, or the mapper's hasColumn check skips it.
    */
   public static final String[] COLUMNS = {
      "referer_domain",
      "stat_source",
      "create_date",
      "sum(bytes_from_cache_total) as bytes_from_cache_total",
      "sum(bytes_total) as bytes_total",
      "sum(cached_request_time) as cached_request_time",
      "sum(non_cached_request_time) as non_cached_request_time",
      "sum(original_content_length_from_network) as original_content_length_from_network",
      "sum(compressed_content_length_from_network) as compressed_content_length_from_network",
      "sum(requests_throttled) as requests_throttled",
      "sum(video_savings) as video_savings",
      "sum(requests_total) as requests_total",
      "sum(requests_blocked) as requests_blocked",
      "video_throttle_rate",
      "protection_level",
      "sum(bytes_in_encrypted) as bytes_in_encrypted",
      "sum(bytes_out_encrypted) as bytes_out_encrypted",
      "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
      "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted",
   };

   /**
    * Time source for isReadOnly's weekly check, injected so the elapsed-time comparison does not
    * read the system clock directly.
    */
   public final Clock clock;

   /**
    * Wraps the preferences where isReadOnly reads and writes the last-refresh timestamp.
    */
   public final StatsSettings settings;

   /**
    * Plain column names of the table schema, built once in the constructor and used by every
    * unaggregated read.
    */
   public final String[] projectionColumns;

   /**
    * Turns one result row into a MonthlyStats. Each field is set only when the column is present
    * in the result, so the same mapper serves full projections, aggregate projections and the one-
    * or two-column DISTINCT queries. Fields whose column is absent keep the default MonthlyStats
    * gives them.
    */
   public static class StatisticsRowMapper implements RowMapper<ConnectionStatsView> {
      @Override
      public ConnectionStatsView mapRow(final RowReader row) throws SQLException {
         // Built as MonthlyStats so the row can later be passed to update, which casts its
         // argument to that class.
         final ConnectionStats stats = new MonthlyStats();

         if (row.hasColumn("_id")) {
            stats.id = row.getLongByName("_id");
         }
         if (row.hasColumn("stat_source")) {
            stats.statSource = row.getStringByName("stat_source");
         }

         // connection_type holds the enum ordinal written by insert; reordering ConnectionType
         // values would remap stored rows, and an ordinal past the end throws
         // ArrayIndexOutOfBoundsException. A null column leaves connType unset.
         if (row.hasColumn("connection_type")
               && !row.isNull("connection_type")) {
            stats.connType = ConnectionType.values()[(int) row.getLongByName("connection_type")];
         }

         if (row.hasColumn("optimization_level")) {
            stats.optimizationLevel = row.getIntByName("optimization_level");
         }

         if (row.hasColumn("server_region_host")) {
            stats.serverRegionHost = row.getStringByName("server_region_host");
         }

         if (row.hasColumn("server_region_port")) {
            stats.serverRegionPort = row.getIntByName("server_region_port");
         }

         // referer_domain fills referrerDomain; the column and field names are spelled
         // differently, and insert and update use the same pairing.
         if (row.hasColumn("referer_domain")) {
            stats.referrerDomain = row.getStringByName("referer_domain");
         }
         if (row.hasColumn("bytes_from_cache_total")) {
            stats.bytesFromCache = row.getLongByName("bytes_from_cache_total");
         }
         if (row.hasColumn("bytes_total")) {
            stats.bytesTotal = row.getLongByName("bytes_total");
         }
         if (row.hasColumn("cached_request_time")) {
            stats.cachedRequestTime = row.getLongByName("cached_request_time");
         }
         if (row.hasColumn("non_cached_request_time")) {
            stats.noncachedRequestTime = row.getLongByName("non_cached_request_time");
         }
         if (row.hasColumn("connection_type")
               && !row.isNull("connection_type")) {
            stats.connType = ConnectionType.values()[(int) row.getLongByName("connection_type")];
         }
         if (row.hasColumn("create_date")) {
            stats.date = row.getLongByName("create_date");
         }
         if (row.hasColumn("original_content_length_from_network")) {
            stats.originalContentLength = row.getLongByName("original_content_length_from_network");
         }
         if (row.hasColumn("compressed_content_length_from_network")) {
            stats.compressedContentLength = row.getLongByName("compressed_content_length_from_network");
         }
         if (row.hasColumn("bytes_in_encrypted")) {
            stats.bytesInEncrypted = row.getLongByName("bytes_in_encrypted");
         }
         if (row.hasColumn("bytes_out_encrypted")) {
            stats.bytesOutEncrypted = row.getLongByName("bytes_out_encrypted");
         }
         if (row.hasColumn("bytes_in_non_encrypted")) {
            stats.bytesInNonEncrypted = row.getLongByName("bytes_in_non_encrypted");
         }
         if (row.hasColumn("bytes_out_non_encrypted")) {
            stats.bytesOutNonEncrypted = row.getLongByName("bytes_out_non_encrypted");
         }

         // requests_throttled and video_throttle_rate are read as int while most counters are
         // long; a summed value too large for an int depends on how RowReader narrows it.
         if (row.hasColumn("requests_throttled")) {
            stats.requestsThrottled = row.getIntByName("requests_throttled");
         }

         if (row.hasColumn("video_savings")) {
            stats.videoSavings = row.getLongByName("video_savings");
         }
         if (row.hasColumn("video_throttle_rate")) {
            stats.videoThrottleRate = row.getIntByName("video_throttle_rate");
         }
         if (row.hasColumn("protection_level")) {
            stats.protectionLevel = row.getIntByName("protection_level");
         }
         if (row.hasColumn("requests_total")) {
            stats.requests = row.getLongByName("requests_total");
         }
         if (row.hasColumn("requests_blocked")) {
            stats.requestsBlocked = row.getLongByName("requests_blocked");
         }
         if (row.hasColumn("secured_wifi_session_count")) {
            stats.securedWifiSessions =
               row.getLongByName("secured_wifi_session_count");
         }
         if (row.hasColumn("unsecured_wifi_session_count")) {
            stats.unsecuredWifiSessions =
               row.getLongByName("unsecured_wifi_session_count");
         }
         // dns_lookups is read into uncompressedBytes, the same pairing insert and update write
         // back, so the two directions must change together.
         if (row.hasColumn("dns_lookups")) {
            stats.uncompressedBytes = row.getLongByName("dns_lookups");
         }

         // Returned as the read-only view; callers that need to modify it must cast back to
         // ConnectionStats.
         return stats;
      }
   }

   /**
    * Collects the schema's column names in schema order. createTable reads the same column list,
    * so reads and the created table stay aligned. With an empty schema the array is empty.
    */
   public MonthlyStatisticsDao(Clock clock, ConnectionProvider connectionProvider,
                               StatsSettings settings) {
      super(connectionProvider);
      this.clock = clock;
      this.settings = settings;

      final List<String> cols = new LinkedList<>();
      for (final Column col : MonthlyStatisticsTable.getColumns()) {
         cols.add(col.name);
      }
      projectionColumns = cols.toArray(new String[0]);
   }

   /**
    * A null where clause and null arguments delete every row; the count returned by the connection
    * is only logged.
    */
   @Override
   public void deleteAll() throws SQLException {
      final int delCount = this.connection.delete("monthly_statistics", null, null);
      LOGGER.info("Deleted " + delCount + " rows from monthly_statistics");
   }

   /**
    * The range is open at start and closed at end, so a row with create_date equal to start is
    * left out while one equal to end is kept. Rows are summed per referer_domain and stat_source
    * pair, and the pairs with the most bytes served from cache come first.
    */
   @Override
   public List<ConnectionStatsView> getStatsBetween(long start, long end) throws SQLException {
      String selection = "create_date>? AND create_date<=?";
      final String[] args = {String.valueOf(start), String.valueOf(end)};

      final String order = "bytes_from_cache_total DESC";

      final String group = "referer_domain,stat_source";

      return query(COLUMNS, selection, args, group, null, order);
   }

   /**
    * Matches referer_domain by equality on the bound argument, so the pattern is compared as a
    * literal value. create_date must also equal date exactly. Full rows are returned in no stated
    * order.
    */
   @Override
   public List<ConnectionStatsView> getStatsByDomainAndDate(String domainPattern, long date)
         throws SQLException {
      final String selection = "referer_domain=? AND create_date=?";
      final String[] args = {domainPattern, String.valueOf(date)};
      return query(projectionColumns, selection, args, null, null, null);
   }

   /**
    * Only builds the DELETE text for one row and runs nothing; execSql can run it later. id is a
    * long, so concatenating it cannot add other SQL.
    */
   @Override
   public String getStringById(long id) {
      return "delete from monthly_statistics where _id=" + id;
   }

   /**
    * Writes every column, including active_network, doubletap_winners and dns_lookups, which
    * update and buildUpdateQuery handle differently. A null stat source is stored as an empty
    * string, while a null domain, connection type or active network is stored as NULL.
    */
   @Override
   public ConnectionStatsView insert(final ConnectionStatsView stats) throws SQLException {
      final RowValues values = new RowValues();
      values.put(
         "stat_source",
         stats.getStatSource() == null ? "" : stats.getStatSource());
      values.put("referer_domain", stats.getReferrerDomain());
      values.put("connection_type",
                 stats.getConnType() == null ? null : (long) stats.getConnType().ordinal());
      values.put("optimization_level", stats.getOptimizationLevel());
      values.put("server_region_host", stats.getServerRegionHost());
      values.put("server_region_port", stats.getServerRegionPort());
      values.put("bytes_from_cache_total", stats.getBytesFromCache());
      values.put("bytes_total", stats.getBytesTotal());
      values.put("cached_request_time", stats.getCachedRequestTime());
      values.put("non_cached_request_time",
                 stats.getNoncachedRequestTime());
      values.put("create_date", stats.getDate());
      values.put(
         "original_content_length_from_network",
         stats.getOriginalContentLength());
      values.put("compressed_content_length_from_network",
                 stats.getCompressedContentLength());
      values.put("bytes_in_encrypted",
                 stats.getBytesInEncrypted());
      values.put("bytes_out_encrypted",
                 stats.getBytesOutEncrypted());
      values.put("bytes_in_non_encrypted",
                 stats.getBytesInNonEncrypted());
      values.put("bytes_out_non_encrypted",
                 stats.getBytesOutNonEncrypted());
      values.put("requests_throttled",
                 stats.getRequestsThrottled());
      values.put("video_savings", stats.getVideoSavings());
      values.put("video_throttle_rate", stats.getVideoThrottleRate());
      values.put("protection_level", stats.getProtectionLevel());
      values.put("requests_total", stats.getRequests());
      values.put("requests_blocked", stats.getRequestsBlocked());
      values.put("secured_wifi_session_count", stats.getSecuredWifiSessions());
      values.put("unsecured_wifi_session_count", stats.getUnsecuredWifiSessions());
      // active_network is stored as an ordinal too; sumCellularBytes compares it with a
      // number.
      values.put("active_network", stats.getActiveNetwork() != null ? (long) stats.getActiveNetwork().ordinal() : null);
      values.put("doubletap_winners", stats.getDoubletapWinners());
      values.put("dns_lookups", stats.getUncompressedBytes());

      // connection.insert returns the generated row id, which is set on the returned copy so a
      // later update can target the row by _id.
      final long id = connection.insert("monthly_statistics", values);

      // The returned MonthlyStats copies the input's values with the new id, so callers can pass
      // it to update. Its statSource is copied as given, so it can still be null even though the
      // column holds an empty string.
      final ConnectionStats rv = new MonthlyStats();
      rv.bytesFromCache = stats.getBytesFromCache();
      rv.bytesTotal = stats.getBytesTotal();
      rv.cachedRequestTime = stats.getCachedRequestTime();
      rv.noncachedRequestTime = stats.getNoncachedRequestTime();
      rv.date = stats.getDate();
      rv.referrerDomain = stats.getReferrerDomain();
      rv.statSource = stats.getStatSource();
      rv.id = id;
      rv.originalContentLength = stats.getOriginalContentLength();
      rv.compressedContentLength = stats.getCompressedContentLength();
      rv.bytesInEncrypted = stats.getBytesInEncrypted();
      rv.bytesOutEncrypted = stats.getBytesOutEncrypted();
      rv.bytesInNonEncrypted = stats.getBytesInNonEncrypted();
      rv.bytesOutNonEncrypted = stats.getBytesOutNonEncrypted();
      rv.optimizationLevel = stats.getOptimizationLevel();
      rv.serverRegionHost = stats.getServerRegionHost();
      rv.serverRegionPort = stats.getServerRegionPort();
      rv.requestsThrottled = stats.getRequestsThrottled();
      rv.videoSavings = stats.getVideoSavings();
      rv.videoThrottleRate = stats.getVideoThrottleRate();
      rv.protectionLevel = stats.getProtectionLevel();
      rv.requests = stats.getRequests();
      rv.requestsBlocked = stats.getRequestsBlocked();
      rv.securedWifiSessions = stats.getSecuredWifiSessions();
      rv.unsecuredWifiSessions = stats.getUnsecuredWifiSessions();
      rv.activeNetwork = stats.getActiveNetwork();
      rv.doubletapWinners = stats.getDoubletapWinners();
      rv.uncompressedBytes = stats.getUncompressedBytes();
      return rv;
   }

   /**
    * Half-open range: a row at create_date equal to start is included and one equal to end is not.
    * For example, start 100 and end 200 return rows dated 100 through 199, oldest first.
    */
   @Override
   public List<ConnectionStatsView> getStatsInRange(long start, long end)
         throws SQLException {

      String selection = "create_date>=? AND create_date<?";
      final String[] args = { String.valueOf(start),
                              String.valueOf(end)
                            };

      final String order = "create_date ASC";

      return query(projectionColumns, selection, args, null, null, order);
   }

   /**
    * The filter must be a StatsFilter.NameFilter, or the cast throws ClassCastException. The
    * range includes both ends. Each group is kept only if the filter matches it, and its in and
    * out bytes are added. With no matching rows the result is 0.
    */
   @Override
   public long sumNonEncryptedBytes(long start, long end, StatsFilter filter)
         throws SQLException {
      // Each sum is aliased to the plain column name so StatisticsRowMapper fills
      // bytesInNonEncrypted and bytesOutNonEncrypted from the group totals.
      final String bytesInNonEncrypted = "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted";
      final String bytesOutNonEncrypted = "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted";
      String[] columns = { bytesInNonEncrypted,
                           bytesOutNonEncrypted };

      final StatsFilter.NameFilter columnFilter = (StatsFilter.NameFilter) filter;

      String selection = "create_date>=? AND create_date<=?";
      final String[] whereClause =
         { String.valueOf(start), String.valueOf(end) };

      final String order = null;
      // the filter's columns are selected and grouped by so that each group can be matched
      columns = ArrayFilters.combine(columns, columnFilter.getColumns());
      final String group = StringUtils.join(columnFilter.getColumns(), ",");
      long rv = 0;

      final List<ConnectionStatsView> queryResults = query(columns, selection, whereClause, group, null,
                               order);
      // Traced example: if the groups come back with in/out sums of 100/50 and 20/10 and only the
      // first matches the filter, rv ends at 150.
      for (final ConnectionStatsView singleRow : queryResults) {
         if (!columnFilter.matches(singleRow)) {
            continue;
         }
         rv += singleRow.getBytesInNonEncrypted() + singleRow.getBytesOutNonEncrypted();
      }

      return rv;
   }

   /**
    * Monthly rows hold no forwarded-byte counters, so this always throws
    * UnsupportedOperationException instead of returning a value.
    */
   @Override
   public long updateBytesInOutServer() {
      throw new UnsupportedOperationException("Bytes In/Out Forwarded not applicable for Monthly statistics.");
   }
   /**
    * Both domain and source must match exactly; the range includes start and excludes end, and
    * rows come oldest first.
    */
   @Override
   public List<ConnectionStatsView> getStatsByDomainSourceRange(String domainPattern, String source,
                                                        long start, long end) throws SQLException {
      final String selection =
         "referer_domain=? AND stat_source=? AND create_date>=? AND create_date <?";

      final String[] args =
         { domainPattern, source, String.valueOf(start),
           String.valueOf(end) };

      final String order = "create_date ASC";
      return query(projectionColumns, selection, args, null, null, order);
   }

   /**
    * No selection, grouping or limit, so every stored row is mapped into memory, largest
    * bytes_from_cache_total first.
    */
   @Override
   public List<ConnectionStatsView> getAllStats() throws SQLException {
      final String order = "bytes_from_cache_total DESC";
      return query(projectionColumns, null, null, null, null, order);
   }

   /**
    * Returns true at most once per week: when the stored timestamp is at least 604800000 ms old (7
    * × 24 × 60 × 60 × 1000), it records the current time and returns true, so later calls return
    * false until another week has passed. For example, a last update at 1000000000 and a clock
    * reading of 1604800000 give exactly the threshold, so the call returns true. The clock is read
    * again for the stored value, so the saved time can be slightly later than the time that was
    * compared.
    */
   @Override
   public boolean isReadOnly() {
      final PreferencesApi prefs = settings.prefs;
      final PrefKey lastUpdatePref = PrefKey.STATS_MONTHLY_STATS_UPDATE;
      final long lastUpdate = prefs.getLong(lastUpdatePref);

      // refresh at most once a week
      if (clock.getTimeMillis() - lastUpdate >= 604800000L) {
         final long currentTime = clock.getTimeMillis();
         settings.prefs.setLong(lastUpdatePref, currentTime);
         return true;
      }
      return false;
   }

   /**
    * Works like sumNonEncryptedBytes on the encrypted columns. The filter must be a
    * StatsFilter.NameFilter, both ends of the range are included, only groups the filter matches
    * are added, and an empty result gives 0.
    */
   @Override
   public long sumEncryptedBytes(long start, long end, StatsFilter filter) throws SQLException {
      final String bytesInEncrypted = "sum(bytes_in_encrypted) as bytes_in_encrypted";
      final String bytesOutEncrypted = "sum(bytes_out_encrypted) as bytes_out_encrypted";
      String[] columns = { bytesInEncrypted, bytesOutEncrypted };

      final StatsFilter.NameFilter columnFilter = (StatsFilter.NameFilter) filter;

      String selection = "create_date>=? AND create_date<=?";
      final String[] whereClause =
         { String.valueOf(start), String.valueOf(end) };

      final String order = null;
      // the filter's columns are selected and grouped by so that each group can be matched
      columns = ArrayFilters.combine(columns, columnFilter.getColumns());
      final String group = StringUtils.join(columnFilter.getColumns(), ",");
      long rv = 0;

      final List<ConnectionStatsView> queryResults = query(columns, selection, whereClause, group, null,
                               order);
      for (final ConnectionStatsView singleRow : queryResults) {
         if (!columnFilter.matches(singleRow)) {
            continue;
         }
         // Each matching group adds its in and out bytes; for example, groups with 300/200 and
         // 40/60 that both match give 600.
         rv += singleRow.getBytesInEncrypted() + singleRow.getBytesOutEncrypted();
      }
      return rv;
   }

   /**
    * Rewrites the listed columns of the row whose _id equals stats.id and returns the connection's
    * count of changed rows. An id that matches no row gives 0 and no error.
    */
   @Override
   public int update(final ConnectionStatsView baseStats) throws SQLException {
      // Only MonthlyStats can be updated here; any other ConnectionStatsView implementation throws
      // ClassCastException before anything is written.
      final ConnectionStats stats = (MonthlyStats) baseStats;
      final RowValues updateValues = new RowValues();
      // A null stat source becomes an empty string, as in insert, so both writers store the same
      // value.
      updateValues.put(
         "stat_source",
         stats.statSource == null ? "" : stats.statSource);
      updateValues.put("referer_domain", stats.referrerDomain);
      updateValues.put("bytes_from_cache_total", stats.bytesFromCache);
      updateValues.put("bytes_total", stats.bytesTotal);
      updateValues.put("cached_request_time",
                       stats.cachedRequestTime);
      updateValues.put("non_cached_request_time",
                       stats.noncachedRequestTime);
      updateValues.put(
         "original_content_length_from_network",
         stats.originalContentLength);
      updateValues.put("compressed_content_length_from_network",
                       stats.compressedContentLength);
      updateValues.put("bytes_in_encrypted",
                       stats.bytesInEncrypted);
      updateValues.put("bytes_out_encrypted",
                       stats.bytesOutEncrypted);
      updateValues.put("bytes_in_non_encrypted",
                       stats.bytesInNonEncrypted);
      updateValues.put("bytes_out_non_encrypted",
                       stats.bytesOutNonEncrypted);
      updateValues.put("requests_throttled",
                       stats.requestsThrottled);
      updateValues.put("video_savings", stats.videoSavings);
      updateValues.put("video_throttle_rate", stats.videoThrottleRate);
      updateValues.put("protection_level", stats.protectionLevel);
      updateValues.put("requests_total", stats.requests);
      updateValues.put("requests_blocked",
                       stats.requestsBlocked);
      updateValues.put("secured_wifi_session_count",
                       stats.securedWifiSessions);
      updateValues.put("unsecured_wifi_session_count",
                       stats.unsecuredWifiSessions);
      // connection_type, optimization_level, server_region_host, server_region_port and
      // active_network are not in this set, so update leaves their stored values as they are.
      updateValues.put("doubletap_winners", stats.doubletapWinners);
      updateValues.put("dns_lookups", stats.uncompressedBytes);

      final String updateWhere = "_id=?";
      final String[] args = new String[] { String.valueOf(stats.id) };
      return connection.update("monthly_statistics", updateValues, updateWhere,
                               args);
   }

   /**
    * Sums requests_blocked over the range with both ends included and no grouping, so at most one
    * aggregate row comes back. The requests_blocked>0 condition drops zero rows, which would not
    * change the sum.
    */
   @Override
   public long sumRequestsBlocked(long start, long end, StatsFilter filter)
         throws SQLException {
      final String selection =
         "create_date>=? AND create_date<=? AND requests_blocked>0";
      final String[] args =
         { String.valueOf(start), String.valueOf(end) };

      final String[] columns = { "sum(requests_blocked) as requests_blocked" };

      final String order = null;
      final String group = null;
      long rv = 0;
      final List<ConnectionStatsView> queryResults = query(columns, selection, args, group, null,
                               order);
      for (final ConnectionStatsView singleRow : queryResults) {
         rv += singleRow.getRequestsBlocked();
      }
      return rv;
   }

   /**
    * Exact match on stat_source; the range includes start and excludes end, and rows come oldest
    * first.
    */
   @Override
   public List<ConnectionStatsView> getStatsBySourceRange(String source, long start, long end)
         throws SQLException {
      final String selection =
         "stat_source=? AND create_date>=? AND create_date <?";

      final String[] args =
         { source, String.valueOf(start), String.valueOf(end) };

      final String order = "create_date ASC";

      return query(projectionColumns, selection, args, null, null, order);
   }

   /**
    * Builds SQL text for running later. Text values go through escapeSqlLiteral so a quote in a
    * domain cannot end the literal. connection_type is written as the enum's ordinal, as insert
    * stores it, or NULL when the type is unknown; a null server_region_host is written as NULL.
    */
   @Override
   public String buildUpdateQuery(ConnectionStatsView stats) {
      // Numbers are concatenated directly. optimization_level and server_region_port are written
      // inside quotes while the other numbers are not. A domain such as shop's.example goes out as
      // 'shop''s.example'. active_network, doubletap_winners and dns_lookups are not set by this
      // statement.
      return "update monthly_statistics set referer_domain='" + escapeSqlLiteral(stats.getReferrerDomain()) + "',"
             + "stat_source='" + escapeSqlLiteral(stats.getStatSource()) + "',"
             + "connection_type=" + (stats.getConnType() == null ? "NULL" : String.valueOf(stats.getConnType().ordinal())) + ","
             + "optimization_level='" + stats.getOptimizationLevel() + "',"
             + "server_region_host=" + (stats.getServerRegionHost() == null ? "NULL" : "'" + escapeSqlLiteral(stats.getServerRegionHost()) + "'") + ","
             + "server_region_port='" + stats.getServerRegionPort() + "',"
             + "bytes_from_cache_total=" + stats.getBytesFromCache() + ","
             + "bytes_total=" + stats.getBytesTotal() + ","
             + "cached_request_time=" + stats.getCachedRequestTime() + ","
             + "non_cached_request_time=" + stats.getNoncachedRequestTime() + ","
             + "original_content_length_from_network=" + stats.getOriginalContentLength() + ","
             + "compressed_content_length_from_network=" + stats.getCompressedContentLength() + ","
             + "bytes_in_encrypted=" + stats.getBytesInEncrypted() + ","
             + "bytes_out_encrypted=" + stats.getBytesOutEncrypted() + ","
             + "bytes_in_non_encrypted=" + stats.getBytesInNonEncrypted() + ","
             + "bytes_out_non_encrypted=" + stats.getBytesOutNonEncrypted() + ","
             + "requests_throttled=" + stats.getRequestsThrottled() + ","
             + "video_savings=" + stats.getVideoSavings() + ","
             + "video_throttle_rate=" + stats.getVideoThrottleRate() + ","
             + "protection_level=" + stats.getProtectionLevel() + ","
             + "requests_total=" + stats.getRequests() + ","
             + "requests_blocked=" + stats.getRequestsBlocked() + ","
             + "secured_wifi_session_count=" + stats.getSecuredWifiSessions() + ","
             + "unsecured_wifi_session_count=" + stats.getUnsecuredWifiSessions() + " where "
             + "_id=" + stats.getId();

   }

   /**
    * Doubles single quotes so the value can sit inside a quoted SQL literal; null stays null.
    */
   private static String escapeSqlLiteral(String value) {
      // Example: the input it's becomes it''s, while a string without quotes comes back equal.
      return value == null ? null : value.replace("'", "''");
   }

   /**
    * Uses IF NOT EXISTS, so an existing table is kept with its rows and its current columns, even
    * though the warning is logged on every call.
    */
   @Override
   public void createTable() throws SQLException {
      final StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
      builder.append("monthly_statistics");
      builder.append("(");
      final Column[] cols = MonthlyStatisticsTable.getColumns();
      int i;
      // Joins each Column's toString text with commas and no trailing comma; three columns a, b
      // and c give (a,b,c);.
      for (i = 0; i < cols.length; i++) {
         builder.append(cols[i].toString());
         if (i != cols.length - 1) {
            builder.append(",");
         }
      }
      builder.append(");");
      LOGGER.warn("Recreating table monthly_statistics");
      connection.executeScript(builder.toString());
   }

   /**
    * The SQL comes from UserStatisticsDatabase.buildScannedSumQuery over dns_lookups and
    * create_date for the given range and table argument. The single result is read from the column
    * named scanned and unboxed from Long to long.
    */
   @Override
   public long sumDnsLookups(long startTime, long endTime, String table)
         throws SQLException {
      return (Long) connection.queryRequired(UserStatisticsDatabase.buildScannedSumQuery("monthly_statistics",
                                                 "dns_lookups",
                                                 "create_date",
                                                 startTime, endTime, table),
      new LongColumnMapper("scanned"));
   }

   /**
    * Sums bytes_total over the range with both ends included, but only for rows whose stored
    * active_network and connection_type ordinals equal the two bound numbers. The rows are grouped
    * by the filter's columns, and only groups the filter matches are added. The filter is cast to
    * StatsFilter.NameFilter at each use, so any other filter type throws ClassCastException.
    */
   @Override
   public long sumCellularBytes(long start, long end, StatsFilter filter) throws SQLException {
      final String bytesTotal =
              "sum(bytes_total) as bytes_total";
   
      final String[] columns = { bytesTotal };
   
      final String selection =
              "create_date>=? AND create_date<=? AND active_network=? AND connection_type=?";
      // active network: WIFI, connection type: CELLULAR
      final String[] args = { String.valueOf(start), String.valueOf(end),
                              String.valueOf(0),
                              String.valueOf(1)
                            };
   
      final String order = null;
      final String group = StringUtils.join(((StatsFilter.NameFilter) filter).getColumns(), ",");
      long rv = 0;
      final List<ConnectionStatsView> queryResults = query(ArrayFilters.combine(columns, ((StatsFilter.NameFilter) filter).getColumns()), selection, args, group, null, order);
   
      // For example, matching groups with 500 and 250 total bytes give 750; an empty result leaves
      // rv at 0.
      for (final ConnectionStatsView singleRow : queryResults) {
         if (!((StatsFilter.NameFilter) filter).matches(singleRow)) {
            continue;
         }
   
         rv += singleRow.getBytesTotal();
      }
   
      return rv;
   }

   /**
    * Runs the given text through the connection's script executor as-is, so it can run any SQL
    * text, including what getStringById or buildUpdateQuery return.
    */
   @Override
   public void execSql(String delete) throws SQLException {
      connection.executeScript(delete);
   }

   /**
    * Sums bytes_total over the range with both ends included and no grouping, so at most one
    * aggregate row is added into rv.
    */
   @Override
   public long sumTotalBytes(long start, long end, StatsFilter filter)
         throws SQLException {
      final String selection =
         "create_date>=? AND create_date<=?";
      final String[] args =
         { String.valueOf(start), String.valueOf(end) };

      final String bytesTotal =
         "sum(bytes_total) as bytes_total";

      final String[] columns = { bytesTotal };

      final String order = null;
      final String group = null;
      long rv = 0;
      final List<ConnectionStatsView> queryResults = query(columns, selection, args, group, null,
                               order);
      for (final ConnectionStatsView singleRow : queryResults) {
         rv += singleRow.getBytesTotal();
      }
      return rv;
   }

   /**
    * Single read path for this table: SqlQueryBuilder builds the SELECT with no limit, the string
    * arguments are bound to the ? placeholders in order, and each row is mapped by a new
    * StatisticsRowMapper. The raw List type lets callers assign the result to
    * List<ConnectionStatsView>.
    */
   public final List query(final String[] columns, final String selection,
                                       final String[] selectionArgs, final String groupBy,
                                       final String having, final String orderBy)
         throws SQLException {
      final String sql =
              SqlQueryBuilder.buildSelect("monthly_statistics", columns, selection, groupBy, having, orderBy, null);
      return connection.queryList(sql, selectionArgs, new StatisticsRowMapper(), false);
   }

   /**
    * UNION joins both tables and removes pairs repeated across them, so each domain and source
    * pair appears once. Each mapped object has only referrerDomain and statSource set.
    */
   public List<ConnectionStatsView> findDistinctDomainsAndSources() throws SQLException {
      final String sql = "SELECT DISTINCT referer_domain, stat_source FROM user_statistics"
              + " UNION "
              + "SELECT DISTINCT referer_domain, stat_source FROM monthly_statistics";

      List result = connection.queryList(sql, null, new StatisticsRowMapper(), false);
      return result;
   }

   /**
    * Same UNION approach for sources alone; each returned object carries only statSource, and the
    * other fields keep their defaults.
    */
   public List<ConnectionStatsView> findDistinctSources() throws SQLException {
      final String sql = "SELECT DISTINCT stat_source FROM user_statistics"
              + " UNION "
              + "SELECT DISTINCT stat_source FROM monthly_statistics";

      List result = connection.queryList(sql, null, new StatisticsRowMapper(), false);
      return result;
   }
}
