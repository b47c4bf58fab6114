package app.datausage.stats.aggregation;

import java.util.List;

/**
 * A set of statistics for a time series in chart
 *
 */
public class StatsSeries {

  public List<UsageEntry> entries;

  /**
   * Only entries are stored; min, max and name are dropped.
   */
  public StatsSeries(List<UsageEntry> entries, long min, long max, String name) {
    this.entries = entries;
  }
}
