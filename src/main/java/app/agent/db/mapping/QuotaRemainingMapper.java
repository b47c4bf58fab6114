/*
 * Maps a row to its quota_remaining column as a Long. ServerQuotaDao.getServerQuota uses it to
 * read server_quota_tracking.
 */
package app.agent.db.mapping;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;

import java.sql.SQLException;

public class QuotaRemainingMapper implements RowMapper<Long> {
  public QuotaRemainingMapper(ServerQuotaDao dao) {
    super();
  }

  @Override
  public Long mapRow(RowReader reader) throws SQLException {
    return reader.getLongByName("quota_remaining");
  }
}
