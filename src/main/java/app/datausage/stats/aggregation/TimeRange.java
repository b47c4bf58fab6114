/*
 * Takes the overall start from the first span and the end from the last, so the list must be
 * ordered and non-empty.
 */
package app.datausage.stats.aggregation;

import java.util.List;

public class TimeRange {

  public List<StatsAggregator.Span> buckets;
  public long start;
  public long end;

  public TimeRange(List<StatsAggregator.Span> buckets) {
    this.buckets = buckets;
    this.start = buckets.get(0).start;
    this.end = buckets.get(buckets.size() - 1).end;
  }
}
