/*
 * Holds a prefix, a suffix and a list of account stores, plus its own aggregator; the constructor
 * only stores these and performs no reads.
 */
package app.datausage.stats.source;

import app.logging.LoggerProvider;
import app.datausage.stats.aggregation.StatsAggregator;
import f.g.q.j.database.AccountFileDao;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class UserStatsSource {

  public final String prefix;
  public final String suffix;
  public List<AccountFileDao> accounts;
  public StatsAggregator aggregator = new StatsAggregator();

  public static final Logger logger = LoggerProvider.INSTANCE.getLogger(StatsCollector.class.getSimpleName());

  public UserStatsSource(String prefix, String suffix, AccountFileDao... accounts) {
    this.prefix = prefix;
    this.suffix = suffix;
    // Arrays.asList gives a fixed-size list backed by the varargs array: elements can be replaced,
    // but none added or removed.
    this.accounts = Arrays.asList(accounts);
  }

}
