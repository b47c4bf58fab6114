/*
 * Builds the SessionManager as an ObjectStoreManager backed by a preference store and an
 * account-manager SQL database. The chain is PrefStore to PreferencesStore, then context plus
 * definition plus ClientInfo to DatabaseOpenHelper. From there it goes to a writable
 * SQLiteDatabase, to SqlDatabase, to AccountManagerSql, and ends at ObjectStoreManager. Failure to
 * open the database is caught and leaves the result null.
 */
package app.di;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.util.Checks;
import app.prefs.PrefStore;
import f.g.q.client.ClientInfo;
import f.g.q.j.session.SessionManager;
import f.g.q.j.database.DatabaseOpenHelper;
import f.g.q.j.database.SqlDatabase;

import com.velledex.common.objectstore.AccountManagerDatabaseDefinition;
import com.velledex.common.objectstore.AccountManagerSql;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.common.objectstore.PreferencesStore;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import android.database.SQLException;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ObjectStoreManagerFactory implements Factory<SessionManager> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ClientInfo> preferencesProvider;

  public final Provider<PrefStore> settingsProvider;

  public ObjectStoreManagerFactory(AppModule module, Provider<Context> contextProvider,
      Provider<ClientInfo> preferencesProvider, Provider<PrefStore> settingsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SessionManager get() {
    // All three dependencies are resolved before the try, so a failure in a provider is not caught
    // by the SQLException handler.
    Context context = contextProvider.get();
    ClientInfo preferences = preferencesProvider.get();
    PrefStore settings = settingsProvider.get();
    ObjectStoreManager manager;
    try {
      PreferencesStore store = new PreferencesStore(settings);
      AccountManagerDatabaseDefinition definition = new AccountManagerDatabaseDefinition();
      DatabaseOpenHelper helper;
      synchronized (new Object()) {
        helper = new DatabaseOpenHelper(context, definition, preferences);
      }
      // Reads the database class's shared lock before the database is opened
      Object lock = SqlDatabase.lock;
      // Opening the writable database is the step expected to throw android.database.SQLException,
      // for example SQLiteException when the file cannot be opened or upgraded.
      SQLiteDatabase writableDatabase = helper.getWritableDatabase();
      // SqlDatabase receives the helper together with the opened database and ClientInfo.
      SqlDatabase database = new SqlDatabase(writableDatabase, preferences, helper);
      AccountManagerSql sql = new AccountManagerSql(database);
      manager = new ObjectStoreManager(store, sql);
    } catch (SQLException e) {
      // Only android.database.SQLException is caught here, and other runtime exceptions from
      // construction propagate to the caller.
      AppModule.log.error("provideObjectManagerAPI failed to open database", e);
      Checks.check(false);
      // After a failure the manager is null, so Dagger's checkNotNullFromProvides below throws a
      // NullPointerException.
      manager = null;
    }
    return Preconditions.checkNotNullFromProvides(manager);
  }
}
