/*
 * A single unit of database work, run by calling execute, as the response hash commands do.
 */
package f.g.q.j.database;

import java.sql.SQLException;

public interface DatabaseCommand {
  void execute() throws SQLException;
}
