/*
 * Counts pending work against a concurrent set of integer handles. getStatus takes a snapshot of
 * the handle count, whether every handle is pending, and how many are idle. The fields full and
 * pending are plain and unsynchronized, while the handle set can be changed safely from several
 * threads.
 */
package f.g.k.handles;

import app.logging.LoggerProvider;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class CacheStatus {

  public static final Logger logger;

  static {
    logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheStatus.class.getSimpleName());
  }

  public boolean full = false;
  public int pending = 0;

  public final Set<Integer> handles = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

  /**
   * allPending needs at least one pending item and a pending count no smaller than the handle
   * count. For example, 3 handles with 3 pending give true and 0 idle; 0 handles with 0 pending
   * give false. idleCount is handleCount minus pending and turns negative when pending exceeds the
   * handle count.
   */
  public StatusSnapshot getStatus() {
    boolean allPending = false;
    int handleCount = this.handles.size();
    if ((this.pending > 0) && (this.pending >= handleCount)) {
      allPending = true;
    }
    return new StatusSnapshot(allPending, handleCount, handleCount - this.pending);
  }

  public static class StatusSnapshot {

    public final boolean allPending;
    public final int handleCount;
    public final int idleCount;

    public StatusSnapshot(boolean allPending, int handleCount, int idleCount) {
      this.allPending = allPending;
      this.handleCount = handleCount;
      this.idleCount = idleCount;
    }

  }
}
