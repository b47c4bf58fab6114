/*
 * Maps each result row to the long value of one named column, read through getLongByName and
 * returned boxed as the row's object.
 */
package app.agent.db.mapping;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;

import java.sql.SQLException;

public class LongColumnMapper implements RowMapper {

    public final String columnName;

    public LongColumnMapper(final String columnName) {
        this.columnName = columnName;
    }

    @Override
    public Object mapRow(RowReader reader) throws SQLException {
        return reader.getLongByName(columnName);
    }
}
