/*
 * Pairs one series per span, in span order, with the labels that name each position in every
 * series' entries.
 */
package app.datausage.stats.aggregation;

import java.util.List;

public class StatsResult {
  public List<StatsSeries> series;
  public List<String> labels;

  public StatsResult(List<StatsSeries> series, List<String> labels) {
    this.series = series;
    this.labels = labels;
  }
}
