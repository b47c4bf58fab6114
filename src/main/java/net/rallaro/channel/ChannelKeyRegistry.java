/*
 * Keeps a map from each channel to its selection key, plus a set of keys that the selector worker
 * drains and hands to handleKey on each pass. removeChannel drops a channel's entry from both, so
 * the key of a removed channel is not handled again through this set. The key set rejects add,
 * addAll and retainAll, so entries can only enter through its public backing field. Lookups,
 * iteration and removal pass straight through to that field. Both structures are backed by
 * concurrent maps, so other threads can change them while the worker iterates.
 */
package net.rallaro.channel;

import java.nio.channels.SelectionKey;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelKeyRegistry {

    public final Map<Selectable, SelectionKey> channelKeys = new ConcurrentHashMap<Selectable, SelectionKey>();

    public final ReadOnlyKeySet keys = new ReadOnlyKeySet();

    
    /**
     * Returns true only when the channel had a key. That key is removed from the set as well, so
     * the map and the set stay in step.
     */
    public boolean removeChannel(Selectable sc) {
        SelectionKey key = channelKeys.remove(sc);
        if (key != null)
            keys.keySet.remove(key);
        return key != null;
    }
    
    public static class ReadOnlyKeySet implements Set<SelectionKey> {
        /**
         * Public so that code holding the registry can insert keys directly, since the add methods
         * of the enclosing set are rejected.
         */
        public Set<SelectionKey> keySet = Collections.newSetFromMap(new ConcurrentHashMap<SelectionKey, Boolean>());

        @Override
        public boolean add(SelectionKey e) {
            throw new UnsupportedOperationException("add not allowed");
        }

        @Override
        public boolean addAll(Collection<? extends SelectionKey> c) {
            throw new UnsupportedOperationException("addAll not allowed");
        }

        @Override
        public void clear() {
            keySet.clear();
            
        }

        @Override
        public boolean contains(Object o) {
            return keySet.contains(o);
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return keySet.containsAll(c);
        }

        @Override
        public boolean isEmpty() {
            return keySet.isEmpty();
        }

        @Override
        public Iterator<SelectionKey> iterator() {
            return keySet.iterator();
        }

        @Override
        public boolean remove(Object o) {
            return keySet.remove(o);
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return keySet.removeAll(c);
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            throw new UnsupportedOperationException("retainAll not allowed");
        }

        @Override
        public int size() {
            return keySet.size();
        }

        @Override
        public Object[] toArray() {
            return keySet.toArray();
        }

        @Override
        public <T> T[] toArray(T[] a) {
            return keySet.toArray(a);
        }
    }
}
