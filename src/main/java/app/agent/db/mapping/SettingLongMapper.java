/*
 * Parses a settings row's value text as a Long. Long.valueOf throws NumberFormatException when the
 * text is not a number.
 */
package app.agent.db.mapping;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;

import java.sql.SQLException;

public class SettingLongMapper implements RowMapper<Long> {
  public SettingLongMapper(AccountSortedFileDao dao) {
    super();
  }

  @Override
  public Long mapRow(RowReader reader) throws SQLException {
    return Long.valueOf(reader.getStringByName("value"));
  }
}
