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
  void deleteAll() throws SQLException;

  List<ConnectionStatsView> getStatsBetween(long from, long to) throws SQLException;

  List<ConnectionStatsView> getStatsByDomainAndDate(String domain, long date) throws SQLException;

  ConnectionStatsView insert(ConnectionStatsView stats) throws SQLException;

  /**
   * Rows of the range in ascending date order.
   */
  List<ConnectionStatsView> getStatsInRange(long from, long to) throws SQLException;

  long sumNonEncryptedBytes(long from, long to, StatsFilter filter) throws SQLException;

  long sumEncryptedBytes(long from, long to, StatsFilter filter) throws SQLException;

  long updateBytesInOutServer();

  List<ConnectionStatsView> getStatsByDomainSourceRange(String domain, String source, long from, long to) throws SQLException;

  List<ConnectionStatsView> getAllStats() throws SQLException;

  String buildUpdateQuery(ConnectionStatsView stats);

  void createTable() throws SQLException;

  long sumDnsLookups(long from, long to, String statSource) throws SQLException;

  long sumCellularBytes(long from, long to, StatsFilter filter) throws SQLException;

  long sumTotalBytes(long from, long to, StatsFilter filter) throws SQLException;

  /**
   * Returns the number of rows changed.
   */
  int update(ConnectionStatsView stats) throws SQLException;

  boolean isReadOnly();

  long sumRequestsBlocked(long from, long to, StatsFilter filter) throws SQLException;

  List<ConnectionStatsView> getStatsBySourceRange(String source, long from, long to) throws SQLException;

  /**
   * Nothing is left to undo here: the database wrapper ends a failed runInTransaction without
   * marking it successful (SqlDatabase.execute), and writes outside it are committed as they run.
   */
  default void rollback() {
  }
}
