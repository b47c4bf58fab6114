/*
 * Read-only view of one result row, with columns addressed by index or by name; ResultRow
 * implements it over a JDBC ResultSet.
 */
package app.db.jdbc;

import java.sql.SQLException;

public abstract interface RowReader {

	public abstract boolean isNull(String dataColumnName) throws SQLException;

	public abstract Double getDouble(String dataColumnName) throws SQLException;

	public abstract boolean hasColumn(String columnName) throws SQLException;

	public abstract int getInt(int columnIndex) throws SQLException;

	public abstract String getString(int columnIndex) throws SQLException;

	public abstract long getLong(int columnIndex) throws SQLException;

	/**
	 * Alone among these methods it declares no SQLException; ResultRow reports an unknown column
	 * as -1.
	 */
	public abstract int findColumn(String columnName);

	public abstract int getIntByName(String columnName) throws SQLException;

	public abstract long getLongByName(String columnName) throws SQLException;

	public abstract String getStringByName(String columnName)
			throws SQLException;
}
