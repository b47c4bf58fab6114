/*
 * Per-row callback for Database.select, given the database and a RowReader over the row.
 */
package app.db.jdbc;

import java.sql.SQLException;

public abstract interface RowHandler {
	public abstract boolean handleRow(Database database,
			RowReader row) throws SQLException;
}
