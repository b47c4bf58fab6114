package f.g.q.j.database;

import app.datausage.stats.StatsFilter;
import app.cache.stats2.ConnectionStatsView;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries over connection stats, mostly bounded by a from/to time range, with optional filters for
 * the sums.
 */
public interface AccountFileDao extends DbOperations, SqlHelper {
  ConnectionStatsView save(ConnectionStatsView stats) throws SQLException;

  List<ConnectionStatsView> findBetween(long from, long to) throws SQLException;

  List<ConnectionStatsView> findByDomain(String domain, long from) throws SQLException;

  void clear() throws SQLException;

  long sumBytes(long from, long to, StatsFilter filter) throws SQLException;

  long count();

  List<ConnectionStatsView> findByReferrer(String referrer, long from, long to) throws SQLException;

  String toKey(ConnectionStatsView stats);

  void reset() throws SQLException;

  long sumBytesIn(long from, long to, StatsFilter filter) throws SQLException;

  long sumCompressed(long from, long to, StatsFilter filter) throws SQLException;

  List<ConnectionStatsView> findInRange(String domain, String referrer, long from, long to) throws SQLException;

  List<ConnectionStatsView> findAll() throws SQLException;

  long sumCached(long from, long to, StatsFilter filter) throws SQLException;

  long sumForApp(long from, long to, String app) throws SQLException;

  List<ConnectionStatsView> findLatest(long from, long to) throws SQLException;

  /**
   * Returns the number of rows removed.
   */
  int delete(ConnectionStatsView stats) throws SQLException;

  boolean isEmpty();

  long sumRequests(long from, long to, StatsFilter filter) throws SQLException;
}
