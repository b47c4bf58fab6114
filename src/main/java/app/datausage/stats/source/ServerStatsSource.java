/*
 * Holds a response store with a prefix, suffix and tag, plus its own aggregator; the constructor
 * only stores these and reads nothing from the store.
 */
package app.datausage.stats.source;

import app.logging.LoggerProvider;
import app.datausage.stats.aggregation.StatsAggregator;
import f.g.q.j.database.ResponseStore;

import org.slf4j.Logger;

public class ServerStatsSource {

  public static final Logger logger = LoggerProvider.INSTANCE.getLogger(ServerStatsSource.class.getSimpleName());

  public final String prefix;
  public final String tag;
  public final String suffix;
  /**
   * StatsAggregator has no fields, so this instance keeps no state between aggregate calls.
   */
  public StatsAggregator aggregator = new StatsAggregator();
  public ResponseStore store;

  public ServerStatsSource(ResponseStore store, String prefix, String suffix, String tag) {
    this.store = store;
    this.prefix = prefix;
    this.suffix = suffix;
    this.tag = tag;
  }
}
