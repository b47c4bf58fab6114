/*
 * Decides when to run cache allocation. reportStats reads a new value from the cache directory
 * stamp and compares it with the one kept in sizeTracker.size. It calls allocator.allocate when
 * that value has fallen by more than the configured threshold in megabytes, or when the
 * scheduler's interval has passed. After each allocation attempt it starts a new window on the
 * PostScheduler and switches it to the alternate interval.
 */
package app.cache.stats;

import app.bandwidth.HandlerContext;
import app.cache.error.WrappedException;
import app.cache.reader.StampProvider;
import app.cache.usage.DynamicCacheAllocator;
import app.cache2.CacheSizeTracker;
import app.console.PostScheduler;
import app.logging.LoggerProvider;
import app.prefs.Marked;
import com.velledex.common.config.MoboConfigInstance;

import org.slf4j.Logger;

public class StatsTracker {

  public static final Logger log;

  public final CacheSizeTracker sizeTracker;
  public final DynamicCacheAllocator allocator;
  public final HandlerContext handler;
  public final PostScheduler postScheduler;
  public boolean reported = false;
  public Marked.Tag2 reportTimer;
  public long lastFreeSpace;
  public long freeSpaceDrop;

  public StatsTracker(HandlerContext handlerContext, DynamicCacheAllocator dynamicCacheAllocator, StampProvider stampProvider, PostScheduler postScheduler) {
    this.handler = handlerContext;
    this.allocator = dynamicCacheAllocator;
    this.sizeTracker = new CacheSizeTracker(stampProvider);
    this.postScheduler = postScheduler;
  }

  public void reportStats() {
    try {
      this.handler.setEnabled(false);

      // The stored value is replaced before the comparison, so every call moves the baseline
      // forward, even one that returns early. A stamp that can't be read counts as 0.
      long lastFreeSpace1 = this.sizeTracker.size;
      long currentFreeSpace = 0L;
      try {
        currentFreeSpace = this.sizeTracker.store.stamp(this.sizeTracker.cacheDir).timestamp;
      } catch (WrappedException e) {
      }
      this.sizeTracker.size = currentFreeSpace;
      CacheSizeTracker.LOG.debug("lastFreeSpace={}, currentFreeSpace={}", Long.valueOf(lastFreeSpace1), Long.valueOf(this.sizeTracker.size));

      this.freeSpaceDrop = (this.sizeTracker.size - lastFreeSpace1);
      // Example: a previous value of 500 MiB, a current value of 400 MiB and a threshold of 50
      // give a freeSpaceDrop of -104857600 bytes; negated that is 100 MiB, which is more than 50
      // MiB, so reported is true. A rise gives a positive drop and is never reported.
      reported = -this.freeSpaceDrop > 1024L * 1024L * MoboConfigInstance.get().getGlobal().getFreeSpaceReductionThresholdMB();
      if (!reported) {
        // Without a free space drop, report only once the current interval has passed
        boolean due = false;
        // A lastWindowEnd of 0 means no allocation has run yet, so the first call is always due.
        if (this.postScheduler.lastWindowEnd != 0L) {
          long elapsed = this.postScheduler.clock.getTimeMillis() - this.postScheduler.lastWindowEnd;
          // The alternate interval takes effect once an allocation has run, because the finally
          // below sets the flag.
          if (this.postScheduler.useAlternateInterval
              ? elapsed >= this.postScheduler.intervals.getDcaMaxInterval()
              : elapsed >= this.postScheduler.intervals.getDefaultInterval()) {
            due = true;
          }
        } else {
          due = true;
        }
        if (!due) {
          return;
        }
      }
      if (reported)
        log.warn("Free space dropped by {}", Long.valueOf(this.freeSpaceDrop));
      try {
        this.allocator.allocate(this.sizeTracker.size);
      } finally {
        // Running in the finally, these lines start a new window even when allocate throws, so a
        // failing allocation is not retried on every call.
        this.postScheduler.useAlternateInterval = true;
        this.postScheduler.lastWindowEnd = postScheduler.clock.getTimeMillis();
      }
    } catch (Throwable t) {
      // Every error, including one from allocate, is logged here, and nothing propagates to
      // StatsReporter.run.
      log.warn("Error reporting stats", t);
    }
  }

  static {
    log = LoggerProvider.INSTANCE.loggerFactory.getLogger(StatsTracker.class.getSimpleName());
  }

}
