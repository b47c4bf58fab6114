/*
 * Supplies a Database on demand, and get may fail with SQLException while obtaining it.
 */
package app.db.jdbc;

import java.sql.SQLException;

public abstract interface ConnectionProvider {
	public abstract Database get() throws SQLException;
}
