package app.cache.stats;

/**
 * Runnable that runs one StatsTracker.reportStats pass and logs how many milliseconds the pass
 * took, at debug level.
 */
public class StatsReporter implements Runnable {

  public final StatsTracker tracker;

  public StatsReporter(StatsTracker tracker) {
    this.tracker = tracker;
  }


  @Override
  public void run() {
    long time = System.currentTimeMillis();
    this.tracker.reportStats();
    StatsTracker.log.debug("Cache task finished: {}", Long.valueOf(System.currentTimeMillis() - time));
  }
}
