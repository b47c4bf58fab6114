package f.g.q.j.database;

import java.sql.SQLException;

/**
 * A DAO that can also remove the rows of one domain.
 */
public interface ReadWriteDb extends DbOperations, SqlHelper {
  /**
   * Removes the rows of the given domain; failures come back as SQLException.
   */
  void deleteByDomain(String domain) throws SQLException;
}
