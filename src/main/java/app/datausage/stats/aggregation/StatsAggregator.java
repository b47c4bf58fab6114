/*
 * Rolls labelled values up into per-span chart series limited to the five largest labels overall,
 * with an optional remainder column. aggregate sums each record into the first span covering its
 * timestamp and into a whole-period total, ranks the whole-period totals, then reshapes every
 * span's totals into that same ordered list of labels.
 */
package app.datausage.stats.aggregation;

import com.velledex.common.config.LocalizedTextConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsAggregator {

  /**
   * Localized label of the remainder column; the comparator also checks it to push that entry
   * last.
   */
  public static String otherLabel() {
    return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.otherSingular.name());
  }

  public StatsResult aggregate(List<Record2> list, List<Span> spans) {
    Map<String, UsageEntry> byName = new HashMap<>();
    ArrayList<Bucket> buckets = new ArrayList<>();
    for (Span span : spans) {
      buckets.add(new Bucket(span));
    }

    // Step 1: Calculate overall tallies for entire time frame
    for (Record2 record2 : list) {
      // Records with an empty name are ignored entirely; the name must not be null, since isEmpty
      // is called on it.
      if (record2.name.isEmpty()) {
        continue;
      }
      Bucket match = null;
      for (Bucket bucket : buckets) {
        // Spans are half-open, start inclusive and end exclusive, so a timestamp equal to one
        // span's end lands in the next span; a timestamp outside every span still counts toward
        // the overall totals below.
        if (bucket.range.start <= record2.timestamp && bucket.range.end > record2.timestamp) {
          match = bucket;
          break;
        }
      }
      if (match != null) {
        match.totals.entry(record2.name).total += record2.value;
      }

      // Also tally overall tallies for the entire time range
      UsageEntry overall = byName.get(record2.name);
      if (overall == null) {
        overall = new UsageEntry(record2.name);
        byName.put(record2.name, overall);
      }
      overall.total += record2.value;
    }

    // Step 2: Sort overall tallies and get top 5
    ArrayList<UsageEntry> sorted = new ArrayList<>(byName.values());
    Collections.sort(sorted, new UsageComparator(this));
    // Collections.sort is stable, so ties in total keep the HashMap's iteration order, which is
    // not fixed.
    List<UsageEntry> top = sorted.subList(0, Math.min(5, sorted.size()));
    ArrayList<String> keysSorted = new ArrayList<>();
    for (UsageEntry usageEntry : top) {
      keysSorted.add(usageEntry.name);
    }
    // With six or more distinct names a remainder column is added; five or fewer gives none.
    boolean includeOtherColumn = new ArrayList<>(byName.values()).size() > 5;

    // Step 3: Intersect the data with the overall top 5 for each bucket
    for (Bucket bucket : buckets) {
      List<UsageEntry> series = new ArrayList<>();
      for (String key : keysSorted) {
        // entry creates a zero entry for a top name absent from this span, so every span's series
        // has the same length and order; removing it leaves only non-top names for the remainder.
        // Example: overall totals A=10, B=8, C=6, D=5, E=4, F=3, G=1 keep A to E, and a span
        // holding F=2 and G=1 gets a remainder of 3.
        series.add(bucket.totals.entry(key));
        bucket.totals.byName.remove(key);
      }
      // Any remaining entries in the bucket totals go into the overflow bucket
      if (includeOtherColumn) {
        UsageEntry other = new UsageEntry(otherLabel());
        for (UsageEntry remaining : bucket.totals.values()) {
          other.total += remaining.total;
        }
        series.add(other);
      }
      bucket.entries = series;
    }

    // The labels keep the order of the sorted totals
    List<String> sortedLabels = new ArrayList<>(keysSorted);
    if (includeOtherColumn) {
      sortedLabels.add(otherLabel());
    }

    // Step 4: build one series per bucket
    List<StatsSeries> statsSeries = new ArrayList<>();
    for (Bucket bucket : buckets) {
      statsSeries.add(new StatsSeries(bucket.entries, bucket.range.start, bucket.range.end, bucket.range.name));
    }

    return new StatsResult(statsSeries, sortedLabels);
  }

  public static class Bucket {
    public Span range;
    /**
     * Each bucket has its own totals map, filled in step 1 and then stripped of the top names in
     * step 3.
     */
    public GroupTotals totals = new GroupTotals(null);
    public List<UsageEntry> entries;

    public Bucket(Span range) {
      this.range = range;
    }
  }

  /**
   * Maintains grouped totals for a given time range bucket
   *
   */
  public static class GroupTotals {
    public Map<String, UsageEntry> byName = new HashMap<>();

    public GroupTotals(UsageComparator comparator) {}

    public List<UsageEntry> values() {
      return new ArrayList<>(byName.values());
    }

    public UsageEntry entry(String name) {
      UsageEntry result = byName.get(name);
      if (result == null) {
        result = new UsageEntry(name);
        byName.put(name, result);
      }
      return result;
    }
  }

  public static class Span {
    public long start;
    public long end;
    public String name;

    public Span(long start, long end, String name) {
      this.name = name;
      this.start = start;
      this.end = end;
    }
  }

  public static class Record2 {
    public long value;
    public long timestamp;
    public String name;

    public Record2(String name, long value, long timestamp) {
      this.name = name;
      this.value = value;
      this.timestamp = timestamp;
    }
  }
}
