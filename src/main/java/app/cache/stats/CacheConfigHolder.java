package app.cache.stats;

import app.cache.CompressionProxyState;
import app.cache2.Loader;

/**
 * Holds a compression proxy state together with a Loader, as a pair of final references.
 */
public class CacheConfigHolder {
  public final CompressionProxyState cacheConfig;
  public final Loader connectionStats;

  public CacheConfigHolder(CompressionProxyState cacheConfig, Loader connectionStats) {
    this.cacheConfig = cacheConfig;
    this.connectionStats = connectionStats;
  }
}
