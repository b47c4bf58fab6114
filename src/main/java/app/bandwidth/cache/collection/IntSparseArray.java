package app.bandwidth.cache.collection;

import java.util.Arrays;

/**
 * Maps int keys to values in two parallel arrays kept sorted by key; removed slots hold DELETED.
 */
public class IntSparseArray<E> {
    public static final Object DELETED = new Object();

    public int[] keys = new int[10];
    public Object[] values = new Object[10];
    public int size;

    /** Index of {@code key} in {@code array[from, from + length)}, or the complement of its insertion point. */
    public static int binarySearch(int[] array, int from, int length, int key) {
        int lo = from;
        // hi is inclusive, so a length of 0 ends the loop at once and returns ~from.
        int hi = from + length - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint right even when lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int v = array[mid];
            if (v < key) {
                lo = mid + 1;
            } else if (v > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // The complement is always negative, even for insertion point 0 (~0 is -1). For keys {2,
        // 5} and key 3, lo ends at 1 and -2 is returned.
        return ~lo;
    }

    public void put(int key, E value) {
        int i = binarySearch(keys, 0, size, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        // A DELETED slot at the insertion point is reused in place; the key still sorts between
        // its neighbours, so the order holds.
        if (i < size && values[i] == DELETED) {
            keys[i] = key;
            values[i] = value;
            return;
        }
        // Capacity doubles when full, e.g. 10 to 20.
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        // Shifts the tail one place right to open slot i.
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
    }
}
