/*
 * Adapts a JDBC ResultSet to RowReader by sending each read straight to the wrapped result set at
 * its current row. Nothing here calls next, so moving the cursor stays with whoever owns the
 * ResultSet.
 */
package app.db.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultRow implements RowReader {

	public final ResultSet resultSet;

	public ResultRow(ResultSet resultSet) {
		super();
		this.resultSet = resultSet;
	}

	@Override
	public boolean isNull(String dataColumnName) throws SQLException {
		// getObject works for any column type, so this is the reliable way to spot SQL NULL before
		// calling a primitive getter.
		return this.resultSet.getObject(dataColumnName) == null;
	}

	@Override
	public Double getDouble(String dataColumnName) throws SQLException {
		return this.resultSet.getDouble(dataColumnName);
	}

	@Override
	public boolean hasColumn(String columnName) throws SQLException {

		ResultSetMetaData meta = this.resultSet.getMetaData();
		int columnCount = meta.getColumnCount();
		// Metadata columns are 1-based, so the loop runs from 1 through columnCount inclusive and
		// matches names case-insensitively; a result with no columns gives false.
		for (int i = 1; i < columnCount + 1; i++)
			if (columnName.equalsIgnoreCase(meta.getColumnName(i)))
				return true;
		return false;
	}

	@Override
	public int getInt(int i) throws SQLException {
		return this.resultSet.getInt(i);
	}

	@Override
	public String getString(int i) throws SQLException {
		return this.resultSet.getString(i);
	}

	@Override
	public long getLong(int i) throws SQLException {
		return this.resultSet.getLong(i);
	}

	@Override
	public int findColumn(String columnName) {
		// JDBC throws for an unknown label, and this turns that into -1; since valid indexes start
		// at 1, -1 cannot clash with a real column.
		try {
			return this.resultSet.findColumn(columnName);
		} catch (SQLException e) {
			return -1;
		}

	}

	@Override
	public int getIntByName(String columnName) throws SQLException {
		return this.resultSet.getInt(columnName);
	}

	@Override
	public long getLongByName(String columnName) throws SQLException {
		return this.resultSet.getLong(columnName);
	}

	@Override
	public String getStringByName(String columnName) throws SQLException {
		return this.resultSet.getString(columnName);
	}

}
