package app.datausage.stats.aggregation;

/**
 * Maintains a single name/value pair for usage rolled up in a time range
 *
 */
public class UsageEntry {
  /**
   * Accumulated by callers; starts at zero.
   */
  public long total;
  public String name;

  public UsageEntry(String name) {
    this.name = name;
  }
}
