package app.agent.db.mapping;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;

import java.sql.SQLException;

/** Reads the value column as a long, falling back to 0 when it is not a number. */
public class LongValueMapper implements RowMapper {
    public LongValueMapper(BlacklistDao dao) {}

    @Override
    public Object mapRow(RowReader rs) throws SQLException {
        String value = rs.getStringByName("value");
        Long pos = 0L;
        try {
            pos = Long.valueOf(value);
        } catch (NumberFormatException e) {
            BlacklistDao.LOG.error("Invalid value for working_file_position value=" + value);
            pos = 0L;
        }
        return pos;
    }
}
