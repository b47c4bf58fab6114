/*
 * Holds a lock object and a readiness flag, both volatile so that other threads see replacements
 * and updates.
 */
package app.alerts;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class SyncState {
  public static final Logger logger =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(SyncState.class.getSimpleName());
  public volatile Object lock = new Object();
  public volatile boolean ready = false;
}
