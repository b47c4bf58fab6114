package app.datausage.stats.aggregation;

import java.util.Comparator;

/**
 * Sorts by descending total; the constructor argument is ignored.
 */
public class UsageComparator implements Comparator<UsageEntry> {

  public UsageComparator(StatsAggregator aggregator) {}

  /**
   * Orders entries by descending total; an entry with the "other" label sorts after the entry it
   * is compared with.
   */
  @Override
  public int compare(UsageEntry o1, UsageEntry o2) {
    // Not symmetric: both arguments named "other" still return 1.
    if (StatsAggregator.otherLabel().equals(o1.name)) {
      return 1;
    } else {
      return Long.valueOf(o2.total).compareTo(o1.total);
    }
  }
}
