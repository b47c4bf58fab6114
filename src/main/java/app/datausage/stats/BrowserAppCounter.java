/*
 * Counts the distinct referrer domains seen by browser apps: the incoming list is first narrowed
 * by the aggregator's host filter, then the config decides for each record whether its source is a
 * browser app.
 */
package app.datausage.stats;

import com.velledex.common.config.GlobalConfig;

import app.prefs.Transform;
import app.cache.stats2.ConnectionStatsView;

import java.util.HashSet;
import java.util.List;

public class BrowserAppCounter implements Transform {

  public final DataUsageStats aggregator;
  public final GlobalConfig config;

  public BrowserAppCounter(DataUsageStats aggregator, GlobalConfig config) {
    this.aggregator = aggregator;
    this.config = config;
  }

  @Override
  public Object func(Object object) {
    // The argument must be a list of ConnectionStatsView; any other object fails this cast.
    List<ConnectionStatsView> displayList = (List<ConnectionStatsView>) object;
    List<ConnectionStatsView> filtered = aggregator.filterByHost(displayList);

    // filter on browser apps, map on hosts, return count of unique hosts
    HashSet<String> hosts = new HashSet<>();
    for (ConnectionStatsView stats : filtered) {
      if (config.isBrowserApp(stats.getStatSource())) {
        hosts.add(stats.getReferrerDomain());
      }
    }
    // Repeated domains count once, so five matching records spread over two domains give 2.
    return hosts.size();
  }
}
