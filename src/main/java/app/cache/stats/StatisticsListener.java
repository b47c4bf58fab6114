package app.cache.stats;

import app.bandwidth.TrafficListener;
import f.g.q.client.stats.StatBucket;

import java.util.Map;

/**
 * A traffic listener that can also hand over its collected statistics buckets, keyed by string.
 */
public interface StatisticsListener extends TrafficListener {
  Map<String, StatBucket> drainBuckets();
}
