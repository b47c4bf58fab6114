/*
 * Turns the row a RowReader currently exposes into one value of type T.
 */
package app.db.jdbc;

import java.sql.SQLException;

public abstract interface RowMapper<T> {
	public abstract T mapRow(RowReader row) throws SQLException;
}
