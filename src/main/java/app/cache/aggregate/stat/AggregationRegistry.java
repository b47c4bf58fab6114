/*
 * Singleton store that keeps per-key lists of StatisticAggregate objects in three maps: request
 * stats, resource stats and deferred request stats. Each add call appends one aggregate per key,
 * so a key seen in several aggregation passes builds a list with one entry per pass.
 * drainRequestStats hands over and empties the request map, while snapshotStats copies request
 * lists and overlays deferred ones without clearing anything. Each map is guarded by its own
 * monitor.
 */
package app.cache.aggregate.stat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public enum AggregationRegistry {
    INSTANCE;
    
    public Map<RequestStatisticKey, List<StatisticAggregate>> requestStats = new HashMap();
    public Map<ResourceStatisticKey, List<StatisticAggregate>> resourceStats = new HashMap();
    public Map<RequestStatisticKey, List<StatisticAggregate>> deferredRequestStats = new HashMap();

    private AggregationRegistry() {
    }

    /**
     * Copies the key-to-list references under the lock and then clears the map, so the caller owns
     * those lists and later adds start new ones. Deferred and resource stats stay in place.
     */
    public Map<RequestStatisticKey, List<StatisticAggregate>> drainRequestStats() {
        Map hashMap = new HashMap();
        synchronized (this.requestStats) {
            for (RequestStatisticKey requestStatisticKey : this.requestStats.keySet()) {
                hashMap.put(requestStatisticKey, this.requestStats.get(requestStatisticKey));
            }
            this.requestStats.clear();
        }
        return hashMap;
    }

    /**
     * Read-only view for request stats. For each deferred key, the current entries are appended
     * to a copy of the stored deferred list, and that copy replaces the entry. Keys with only
     * deferred stats are included too.
     */
    public Map<RequestStatisticKey, List<StatisticAggregate>> snapshotStats() {
        Map<RequestStatisticKey, List<StatisticAggregate>> hashMap = new HashMap();
        synchronized (this.requestStats) {
            for (RequestStatisticKey requestStatisticKey : this.requestStats.keySet()) {
                // Each list is copied, so later adds do not change the snapshot.
                hashMap.put(requestStatisticKey, new LinkedList(this.requestStats.get(requestStatisticKey)));
            }
        }
        synchronized (this.deferredRequestStats) {
            for (RequestStatisticKey requestStatisticKey : this.deferredRequestStats.keySet()) {
                List<StatisticAggregate> storedStats = this.deferredRequestStats.get(requestStatisticKey);
                List<StatisticAggregate> deferredStats = storedStats == null ? null : new LinkedList(storedStats);
                List<StatisticAggregate> currentStats = hashMap.get(requestStatisticKey);
                // Example: for key K with current [a] and deferred [d1, d2], the result maps K to
                // [d1, d2, a]; a K with only deferred [d1] maps to [d1].
                if (deferredStats != null && currentStats != null) {
                    deferredStats.addAll(currentStats);
                }
                hashMap.put(requestStatisticKey, deferredStats);
            }
        }
        return hashMap;
    }

    /**
     * Locks once per key rather than for the whole map, so another thread may interleave between
     * keys; a key with no list yet gets a new one. Adding {K: a} twice leaves K mapped to [a, a].
     */
    public void addRequestStats(Map<RequestStatisticKey, StatisticAggregate> map) {
        for (RequestStatisticKey requestStatisticKey : map.keySet()) {
            synchronized (this.requestStats) {
                List linkedList = this.requestStats.get(requestStatisticKey);
                if (linkedList == null) {
                    linkedList = new LinkedList();
                }
                linkedList.add(map.get(requestStatisticKey));
                this.requestStats.put(requestStatisticKey, linkedList);
            }
        }
    }

    /**
     * Same per-key append as addRequestStats, applied to resource keys.
     */
    public void addResourceStats(Map<ResourceStatisticKey, StatisticAggregate> map) {
        for (ResourceStatisticKey resourceStatisticKey : map.keySet()) {
            synchronized (this.resourceStats) {
                List linkedList = this.resourceStats.get(resourceStatisticKey);
                if (linkedList == null) {
                    linkedList = new LinkedList();
                }
                linkedList.add(map.get(resourceStatisticKey));
                this.resourceStats.put(resourceStatisticKey, linkedList);
            }
        }
    }

    /**
     * Same per-key append for deferred request stats; snapshotStats later places these before the
     * current entries.
     */
    public void addDeferredStats(Map<RequestStatisticKey, StatisticAggregate> map) {
        for (RequestStatisticKey requestStatisticKey : map.keySet()) {
            synchronized (this.deferredRequestStats) {
                List linkedList = this.deferredRequestStats.get(requestStatisticKey);
                if (linkedList == null) {
                    linkedList = new LinkedList();
                }
                linkedList.add(map.get(requestStatisticKey));
                this.deferredRequestStats.put(requestStatisticKey, linkedList);
            }
        }
    }
}
