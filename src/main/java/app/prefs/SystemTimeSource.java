package app.prefs;

/** System-based implementation of Clock. */
public class SystemTimeSource implements Clock {
  /**
   * Wall-clock time, so values can jump when the system clock is changed.
   */
  @Override
  public long getTimeMillis() {
    return System.currentTimeMillis();
  }
}
