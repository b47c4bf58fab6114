/*
 * Maps each result row to the int value of one named column, read through getIntByName and
 * returned boxed as the row's object.
 */
package app.agent.db.mapping;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;

import java.sql.SQLException;

public class IntegerColumnMapper implements RowMapper {

    public final String columnName;

    public IntegerColumnMapper(final String columnName) {
        this.columnName = columnName;
    }

    @Override
    public Object mapRow(RowReader reader) throws SQLException {
        return reader.getIntByName(columnName);
    }
}
