/*
 * Row mapper that returns each row's category column as a String, so the query must select that
 * column.
 */
package app.agent.db.mapping;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;

import java.sql.SQLException;

public class CategoryMapper implements RowMapper {
    public CategoryMapper(BlacklistDao dao) {}

    @Override
    public Object mapRow(RowReader rs) throws SQLException {
        return rs.getStringByName("category");
    }
}
