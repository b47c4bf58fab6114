package f.g.q.j.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.jdbc.Database;
import app.db.jdbc.RowHandler;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowValues;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Database operations on an Android SQLite database. Platform SQL errors come back as
 * java.sql.SQLException with the platform exception as cause; execute runs its command in one
 * SQLite transaction.
 */
public class SqlDatabase implements Database {
  /** The shared lock of the account database. */
  public static final Object lock = new Object();
  public final SQLiteDatabase database;
  /** The client the database belongs to (f.g.q.client.ClientInfo); kept for the owner. */
  public final Object clientInfo;
  public final Object owner;

  public SqlDatabase(SQLiteDatabase database, Object clientInfo, Object owner) {
    this.database = database;
    this.clientInfo = clientInfo;
    this.owner = owner;
  }

  /**
   * Keeps the message and the platform exception as cause, so callers deal only with
   * java.sql.SQLException.
   */
  public static SQLException wrap(RuntimeException e) {
    return new SQLException(e.getMessage(), e);
  }

  @Override
  public void executeScript(String script) throws SQLException {
    try {
      database.execSQL(script);
    } catch (android.database.SQLException e) {
      throw wrap(e);
    }
  }

  /**
   * Nothing to flush; writes go straight to the SQLiteDatabase.
   */
  @Override
  public void flush() {
  }

  @Override
  public void execute(DatabaseCommand command) throws SQLException {
    try {
      // Begun outside the inner try, so a failed begin never reaches endTransaction. Without
      // setTransactionSuccessful, endTransaction rolls back, which is what happens when the
      // command throws; the command's own SQLException passes through unwrapped.
      database.beginTransaction();
      try {
        command.execute();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } catch (android.database.SQLException e) {
      throw wrap(e);
    }
  }

  /**
   * Leaves the SQLiteDatabase open.
   */
  @Override
  public void close() {
  }

  /**
   * The caller owns the returned cursor and has to close it.
   */
  public Cursor rawQuery(String sql, String[] params) throws SQLException {
    try {
      return database.rawQuery(sql, params);
    } catch (android.database.SQLException e) {
      throw wrap(e);
    }
  }

  @Override
  public <T> List<T> queryList(String sql, String[] params, RowMapper<T> rowMapper, boolean bool)
      throws SQLException {
    List<T> results = new ArrayList<>();
    // try-with-resources closes the cursor even when the mapper throws.
    try (Cursor cursor = rawQuery(sql, params)) {
      CursorRow row = new CursorRow(cursor);
      while (cursor.moveToNext()) {
        results.add(rowMapper.mapRow(row));
      }
    }
    return results;
  }

  @Override
  public <T> T queryFirst(String sql, String[] params, RowMapper<T> rowMapper, boolean bool)
      throws SQLException {
    try (Cursor cursor = rawQuery(sql, params)) {
      // Only the first row is mapped; no rows gives null.
      if (cursor.moveToFirst()) {
        return rowMapper.mapRow(new CursorRow(cursor));
      }
    }
    return null;
  }

  @Override
  public <T> T queryRequired(String sql, RowMapper<T> rowMapper) throws SQLException {
    try (Cursor cursor = rawQuery(sql, null)) {
      if (cursor.moveToFirst()) {
        return rowMapper.mapRow(new CursorRow(cursor));
      }
    }
    // Unlike queryFirst, an empty result is an error; the message carries the SQL.
    throw new SQLException("No result from query: " + sql);
  }

  /**
   * Null becomes SQL NULL and Boolean becomes 1 or 0. Any other type, such as a String or an enum,
   * is stored as its toString text.
   */
  public static ContentValues toContentValues(RowValues values) {
    ContentValues contentValues = new ContentValues();
    for (Map.Entry<String, Object> entry : values.getValues().entrySet()) {
      Object value = entry.getValue();
      String key = entry.getKey();
      if (value == null) {
        contentValues.putNull(key);
      } else if (value instanceof Integer) {
        contentValues.put(key, (Integer) value);
      } else if (value instanceof Long) {
        contentValues.put(key, (Long) value);
      } else if (value instanceof Boolean) {
        contentValues.put(key, ((Boolean) value) ? 1 : 0);
      } else if (value instanceof Double) {
        contentValues.put(key, (Double) value);
      } else if (value instanceof Float) {
        contentValues.put(key, (Float) value);
      } else if (value instanceof byte[]) {
        contentValues.put(key, (byte[]) value);
      } else {
        contentValues.put(key, value.toString());
      }
    }
    return contentValues;
  }

  @Override
  public int update(String table, RowValues values, String whereClause, String[] whereParams)
      throws SQLException {
    try {
      // Returns the number of rows changed, 0 when none matched.
      return database.update(table, toContentValues(values), whereClause, whereParams);
    } catch (android.database.SQLException e) {
      throw wrap(e);
    }
  }

  @Override
  public int delete(String table, String whereClause, String[] whereParams) throws SQLException {
    try {
      return database.delete(table, whereClause, whereParams);
    } catch (android.database.SQLException e) {
      throw wrap(e);
    }
  }

  @Override
  public void select(String tableName, String[] columns, String criteria, String[] params,
      String groupBy, String having, String order, String limit, RowHandler rowHandler,
      boolean bool) throws SQLException {
    Cursor cursor;
    try {
      // An empty params array is passed as null, so no arguments are bound.
      cursor = database.query(bool, tableName, columns, criteria,
          params != null && params.length == 0 ? null : params, groupBy, having, order, limit);
    } catch (android.database.SQLException e) {
      throw wrap(e);
    }
    // The cursor is closed in finally even when the handler throws.
    try {
      CursorRow row = new CursorRow(cursor);
      while (cursor.moveToNext()) {
        rowHandler.handleRow(this, row);
      }
    } finally {
      cursor.close();
    }
  }

  @Override
  public long insert(String table, RowValues values) throws SQLException {
    try {
      // insertOrThrow turns a constraint failure into an exception, wrapped here, instead of
      // returning -1; otherwise the new row id is returned.
      return database.insertOrThrow(table, null, toContentValues(values));
    } catch (android.database.SQLException e) {
      throw wrap(e);
    }
  }
}
