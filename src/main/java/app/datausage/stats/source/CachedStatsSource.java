/*
 * Holds a prefix, a combined database handle and its own aggregator; the constructor only stores
 * the arguments and reads nothing.
 */
package app.datausage.stats.source;

import app.logging.LoggerProvider;
import app.datausage.stats.aggregation.StatsAggregator;
import f.g.q.j.database.CombinedDb;

import org.slf4j.Logger;

public class CachedStatsSource {

  public final String prefix;
  public StatsAggregator aggregator = new StatsAggregator();
  public CombinedDb db;

  public static final Logger logger = LoggerProvider.INSTANCE.getLogger(CachedStatsSource.class.getSimpleName());

  public CachedStatsSource(String prefix, CombinedDb db) {
    this.db = db;
    this.prefix = prefix;
  }
}
