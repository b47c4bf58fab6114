package app.blacklist;

import app.device.identity.BlacklistStore;

import java.sql.SQLException;

/**
 * Wraps a BlacklistStore; rowCount reports the store's working file position, not a counted number
 * of rows.
 */
public class DatabaseWrapper {

  public final BlacklistStore store;
  public int count = 0;

  public DatabaseWrapper(BlacklistStore store) {
    this.store = store;
  }

  public long rowCount() throws SQLException {
    return store.getWorkingFilePosition();
  }
}
