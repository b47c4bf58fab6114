/*
 * Parses a row's value column, read as text, into an Integer. Integer.valueOf throws
 * NumberFormatException when that text is not a whole number.
 */
package app.agent.db.mapping;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;

import java.sql.SQLException;

public class IntValueMapper implements RowMapper<Integer> {
  public IntValueMapper(AccountSortedFileDao dao) {
    super();
  }

  @Override
  public Integer mapRow(RowReader reader) throws SQLException {
    return Integer.valueOf(reader.getStringByName("value"));
  }
}
