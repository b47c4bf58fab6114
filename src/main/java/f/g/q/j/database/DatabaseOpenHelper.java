/*
 * Bridges Android's SQLiteOpenHelper to a CacheSchema. The schema supplies the file name and
 * version given to the superclass. The create and upgrade callbacks wrap the raw SQLiteDatabase in
 * SqlDatabase before handing it to the schema. After either callback, checkDatabase asks the
 * schema whether the result is valid and, if not, calls dropTables and then createTables. A
 * checked SQLException from the schema is rethrown as the android.database.SQLException it wraps
 * when there is one, and otherwise as a RuntimeException, because these callbacks cannot throw
 * checked exceptions.
 */
package f.g.q.j.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.logging.LoggerProvider;
import f.g.q.client.ClientInfo;
import app.agent.db.mapping.CacheSchema;
import app.db.jdbc.Database;

import java.sql.SQLException;

import org.slf4j.Logger;

public class DatabaseOpenHelper extends SQLiteOpenHelper implements DatabaseHelperContract {
  public static final Logger LOG;
  public final CacheSchema schema;
  public final ClientInfo clientInfo;

  static {
    LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(DatabaseOpenHelper.class.getSimpleName());
  }

  public DatabaseOpenHelper(Context context, CacheSchema schema, ClientInfo clientInfo) {
    // The schema is read from the parameter rather than the field because super must run before
    // the fields are assigned.
    super(context, schema.getDatabaseFilename(), null, schema.getDatabaseVersion());
    this.schema = schema;
    this.clientInfo = clientInfo;
  }

  /**
   * A valid database is left untouched. An invalid one has its tables dropped before being
   * created, so createTables starts from an empty schema.
   */
  public final void checkDatabase(Database database) {
    try {
      if (this.schema.isValid(database)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("SQLiteDatabaseOpenHelper.checkDatabase() Database is valid");
          return;
        }
      } else {

        LOG.error("SQLiteDatabaseOpenHelper.checkDatabase() Database is NOT valid. Dropping all tables and recreating");
        this.schema.dropTables(database);
        this.schema.createTables(database);
        return;
      }
    } catch (SQLException e) {
      // Unwraps a platform SQLException cause so the helper's caller sees Android's own exception
      // type; any other cause is wrapped instead.
      Throwable cause = e.getCause();
      if (!(cause instanceof android.database.SQLException)) {
        throw new RuntimeException(((Throwable)e));
      }

      throw ((android.database.SQLException)cause);
    }
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    LOG.info("Creating database: {}", this.schema.getDatabaseName());
    SqlDatabase sqlDatabase = new SqlDatabase(database, this.clientInfo, null);
    try {
      this.schema.createTables(sqlDatabase);
    }
    catch(SQLException e) {
      Throwable cause = e.getCause();
      if (!(cause instanceof android.database.SQLException)) {
        throw new RuntimeException(((Throwable)e));
      }

      throw ((android.database.SQLException)cause);
    }
    // Runs only after createTables has succeeded, since a failure leaves the method through the
    // throw above.
    this.checkDatabase(sqlDatabase);
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    LOG.warn("Upgrading database: name={}, oldVersion={}, newVersion={}", this.schema.getDatabaseName(), Integer.valueOf(oldVersion), Integer.valueOf(newVersion));
    SqlDatabase sqlDatabase = new SqlDatabase(database, this.clientInfo, null);
    try {
      // SQLiteOpenHelper calls onUpgrade when the file's stored version is below the version given
      // to the constructor.
      this.schema.upgrade(sqlDatabase, oldVersion, newVersion);
    }
    catch(SQLException e) {
      Throwable cause = e.getCause();
      if (!(cause instanceof android.database.SQLException)) {
        throw new RuntimeException(((Throwable)e));
      }

      throw ((android.database.SQLException)cause);
    }
    this.checkDatabase(sqlDatabase);
  }
}
