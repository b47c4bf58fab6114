/*
 * Supplies reporting intervals in milliseconds from three sources: constructor values, the global
 * configuration and a stored preference.
 */
package app.console;

import com.velledex.common.config.MoboConfigInstance;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

public class MmcIntervalConfig implements PostIntervals {

  public final PreferencesApi store;
  /**
   * The five-minute defaults are always replaced by the constructor; volatile lets writes from
   * other threads be seen.
   */
  public volatile long eventIntervalMs = 5*60*1000l;
  public volatile long statsIntervalMs = 5*60*1000l;


  public MmcIntervalConfig(long eventIntervalMs, PreferencesApi store, long statsIntervalMs) {
    this.eventIntervalMs = eventIntervalMs;
    this.store = store;
    this.statsIntervalMs = statsIntervalMs;
  }

  @Override
  public long getPostLogsInterval() {
    // The configured value is in seconds: 30 becomes 30,000 ms.
    return MoboConfigInstance.get().getGlobal().getMmcMinIntervalCellular() * 1000L;
  }


  @Override
  public long getDcaMaxInterval() {
    // Returned as configured, without unit conversion.
    return MoboConfigInstance.get().getGlobal().getDynamicCacheAllocationInterval();
  }

  @Override
  public long getDefaultInterval() {
    return eventIntervalMs;
  }

  @Override
  public long getSyncInterval() {
    return statsIntervalMs;
  }

  @Override
  public long getRoamingInterval() {
    return store.getLong(PrefKey.MMC_REQUEST_INTERVAL);
  }
}
