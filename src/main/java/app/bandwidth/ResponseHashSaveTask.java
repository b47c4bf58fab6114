package app.bandwidth;

import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.ResponseHashDao;
import app.cache2.ConfigReader;
import app.cache.error.WrappedException;

import java.sql.SQLException;
import java.util.List;

/**
 * Flushes the response hash store, writes each row, and always closes the store, even when a row
 * fails.
 */
public class ResponseHashSaveTask implements Runnable {
  public final List<ConfigReader> rows;
  public final AppSession store;

  public ResponseHashSaveTask(final AppSession store, final List<ConfigReader> rows) {
    this.store = store;
    this.rows = rows;
  }

  @Override
  public void run() {
    try {
      ((AbstractSqlDao) store.responseHashStore).flush();
      // The first failing row stops the loop; earlier rows stay written and the failure is only
      // logged.
      for (ConfigReader contentValues : rows) {
        ((ResponseHashDao) store.responseHashStore).storeResponse(contentValues.getInt("ACCOUNT_UID"),
            contentValues.getString("REQUEST_URL"),
            contentValues.getString("REQUEST_HEADERS"),
            contentValues.getString("RESPONSE_HASH"),
            contentValues.getLong("RESPONSE_SIZE"));
      }
    } catch (SQLException sqe) {
      AppSession.logger.error("Error saving response hash", sqe);
    } catch (WrappedException bme) {
      AppSession.logger.error("Error saving response hash", bme);
    } finally {
      ((AbstractSqlDao) store.responseHashStore).close();
    }
  }

}
