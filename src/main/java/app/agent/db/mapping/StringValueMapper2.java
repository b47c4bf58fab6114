/*
 * Row mapper that returns each row's value column as a String, with the same body as
 * StringValueMapper.
 */
package app.agent.db.mapping;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;

import java.sql.SQLException;

public class StringValueMapper2 implements RowMapper {
    public StringValueMapper2(BlacklistDao dao) {}

    @Override
    public Object mapRow(RowReader rs) throws SQLException {
        return rs.getStringByName("value");
    }
}
