/*
 * A TreeMap that also keeps its keys in a list, in the order they were added, and tracks maxGap.
 * maxGap is the largest absolute difference seen between the last two keys in that list. Keys are
 * cast to Double when measured, so every key must be a Double once two are held. maxGap only grows
 * until clear resets it; removals leave it unchanged.
 */
package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GapTrackingTreeMap<K, V> extends TreeMap<K, V> {
    public final List<K> keys;
    public double maxGap;

    public GapTrackingTreeMap() {
        maxGap = 0;
        keys = new ArrayList<K>();
    }

    /**
     * The key goes into the list at the given index. The gap is still measured between the last
     * two list entries, not the new key's neighbours.
     */
    public V putAt(int index, K key, V value) {
        keys.add(index, key);
        updateMaxGap();
        return super.put(key, value);
    }

    // Keeps the largest distance seen between the last two added keys
    public final void updateMaxGap() {
        // Example: adding 1.0, 4.0 and then 5.0 sets maxGap to 3.0 and keeps it there, because 1.0
        // is smaller.
        if (keys.size() < 2) {
            maxGap = 0;
        } else if (Math.abs((Double) keys.get(keys.size() - 1) - (Double) keys.get(keys.size() - 2)) > maxGap) {
            maxGap = Math.abs((Double) keys.get(keys.size() - 1) - (Double) keys.get(keys.size() - 2));
        }
    }

    @Override
    public void clear() {
        super.clear();
        keys.clear();
        // Runs after the lists are emptied, so fewer than two keys are held and maxGap is reset.
        updateMaxGap();
    }

    @Override
    public V remove(Object key) {
        V v = super.remove(key);
        // removeAll drops every copy of the key, since putting an existing key appends it to the
        // list again.
        keys.removeAll(Collections.singleton(key));
        return v;
    }

    @Override
    public Map.Entry<K, V> pollFirstEntry() {
        Map.Entry<K, V> e = super.pollFirstEntry();
        if (e != null) keys.removeAll(Collections.singleton(e.getKey()));
        return e;
    }

    @Override
    public Map.Entry<K, V> pollLastEntry() {
        Map.Entry<K, V> e = super.pollLastEntry();
        if (e != null) keys.removeAll(Collections.singleton(e.getKey()));
        return e;
    }

    @Override
    public V put(K k, V v) {
        keys.add(k);
        updateMaxGap();
        return super.put(k, v);
    }
}
