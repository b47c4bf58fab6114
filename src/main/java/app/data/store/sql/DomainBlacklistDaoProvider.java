package app.data.store.sql;

import app.agent.db.mapping.BlacklistDao;
import f.g.q.j.database.DatabaseOpenHelper;
import f.g.q.j.database.SessionHandle;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.database.SqlDatabase;

/**
 * The DAO of the domain blacklist database (its open helper is built on DomainBlacklistDatabase).
 */
public class DomainBlacklistDaoProvider implements SessionProvider {
  public final DatabaseOpenHelper database;
  public final BlacklistDao blacklist;

  public DomainBlacklistDaoProvider(DatabaseOpenHelper database) {
    this.database = database;
    // Each connection request calls getWritableDatabase afresh, the same way as the data usage
    // provider.
    this.blacklist = new BlacklistDao(
        () -> new SqlDatabase(database.getWritableDatabase(), database.clientInfo, database));
  }

  @Override
  public SessionHandle getSession() {
    // The same BlacklistDao is returned on every call.
    return blacklist;
  }
}
