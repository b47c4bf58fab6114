package app.prefs;

/**
 * Schedules tasks. Tag2 (also named Handle) is what a scheduled task is known by until it is
 * cancelled.
 */
public interface Marked {
  public interface Tag2 {
    /** Stops the task; false when it could not be cancelled (already done or cancelled). */
    boolean cancel();
  }

  public interface Handle extends Tag2 {}

  Handle schedule(Runnable task, long delayMillis);

  Handle scheduleAtFixedInterval(Runnable task, long delayMillis, long intervalMillis);
}
