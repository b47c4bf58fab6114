/*
 * Reads the totalusage column of a row as a Long, for queries that alias their total under that
 * name.
 */
package app.agent.db.mapping;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;

import java.sql.SQLException;

public class TotalUsageMapper implements RowMapper<Long> {
    public TotalUsageMapper(AccountSortedFileDao dao) {
        super();
    }

    @Override
    public Long mapRow(RowReader reader) throws SQLException {
        return reader.getLongByName("totalusage");
    }
}
