package f.g.q.j.database;

import java.sql.SQLException;

/**
 * Raw SQL access of a DAO: the delete statement for one row id, and running a statement as given.
 */
public interface SqlHelper {
  /**
   * Only builds the delete statement for that row id; it is not run here.
   */
  String getStringById(long id);

  void execSql(String sql) throws SQLException;
}
