package f.g.q.j.database;

import java.sql.SQLException;

/**
 * Operations shared by every DAO: open takes a connection, flush refreshes it, commands run on it
 * and close releases it.
 */
public interface DbOperations {
  /**
   * Must succeed before flush, runInTransaction or close are used; close gives the connection
   * back.
   */
  void open() throws SQLException;

  void flush() throws SQLException;

  void runInTransaction(DatabaseCommand command) throws SQLException;

  void close();
}
