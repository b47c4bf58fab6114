/*
 * Holds a combined database handle with a prefix, suffix and tag, plus its own aggregator; the
 * constructor only stores these and reads nothing from the database.
 */
package app.datausage.stats.source;

import app.logging.LoggerProvider;
import app.datausage.stats.aggregation.StatsAggregator;
import f.g.q.j.database.CombinedDb;

import org.slf4j.Logger;

public class ClientStatsSource {

  public static final Logger logger = LoggerProvider.INSTANCE.getLogger(ClientStatsSource.class.getSimpleName());

  public final String prefix;
  public final String tag;
  public final String suffix;
  /**
   * StatsAggregator has no fields, so this instance keeps no state between aggregate calls.
   */
  public StatsAggregator aggregator = new StatsAggregator();
  public CombinedDb db;

  public ClientStatsSource(CombinedDb db, String prefix, String suffix, String tag, String fileName) {
    this.db = db;
    this.prefix = prefix;
    this.suffix = suffix;
    this.tag = tag;
  }
}
