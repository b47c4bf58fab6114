package f.g.q.j.database;

import android.database.Cursor;

import app.db.jdbc.RowReader;

import java.sql.SQLException;

/**
 * Reads the current row of an SQLite cursor. Column indexes are the cursor's own (from 0), as
 * findColumn returns them.
 */
public class CursorRow implements RowReader {
  public final Cursor cursor;

  public CursorRow(Cursor cursor) {
    this.cursor = cursor;
  }

  /**
   * Unlike findColumn, a missing column throws SQLException here instead of yielding -1, so the
   * by-name getters fail loudly.
   */
  public int index(String columnName) throws SQLException {
    int index = cursor.getColumnIndex(columnName);
    if (index < 0) {
      throw new SQLException("No such column: " + columnName);
    }
    return index;
  }

  @Override
  public boolean isNull(String dataColumnName) throws SQLException {
    return cursor.isNull(index(dataColumnName));
  }

  @Override
  public Double getDouble(String dataColumnName) throws SQLException {
    return cursor.getDouble(index(dataColumnName));
  }

  @Override
  public boolean hasColumn(String columnName) {
    // Same lookup as findColumn; a missing column is -1, so this is false rather than an
    // exception.
    return cursor.getColumnIndex(columnName) >= 0;
  }

  /**
   * The index goes to the cursor unchecked; take it from findColumn, counting from 0.
   */
  @Override
  public int getInt(int columnIndex) {
    return cursor.getInt(columnIndex);
  }

  @Override
  public String getString(int columnIndex) {
    return cursor.getString(columnIndex);
  }

  @Override
  public long getLong(int columnIndex) {
    return cursor.getLong(columnIndex);
  }

  @Override
  public int findColumn(String columnName) {
    return cursor.getColumnIndex(columnName);
  }

  @Override
  public int getIntByName(String columnName) throws SQLException {
    return cursor.getInt(index(columnName));
  }

  @Override
  public long getLongByName(String columnName) throws SQLException {
    return cursor.getLong(index(columnName));
  }

  @Override
  public String getStringByName(String columnName) throws SQLException {
    return cursor.getString(index(columnName));
  }
}
