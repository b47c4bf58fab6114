/*
 * Keeps int keys in ascending order in parallel arrays, with each value at its key's index; put
 * finds the slot by binary search, then overwrites the value, reuses a DELETED slot, or shifts the
 * tail right, first growing both arrays when they are full.
 */
package app.collections.sparse;

public class SortedIntMap<E> {
  // Sentinel for a slot whose value may be reused by a later put.
  public static final Object DELETED = new Object();
  public int[] keys;
  public Object[] values;
  public int size;

  public SortedIntMap() {
    int initialCapacity = 10;
    int capacity = idealArraySize(initialCapacity);
    this.keys = new int[capacity];
    this.values = new Object[capacity];
    this.size = 0;
  }

  /**
   * Searches a[start, start+len) and returns the key's index, or else the bitwise complement of
   * its insertion point; for keys {2,5,9} and key 6 the loop ends with high=2, so it returns ~2 =
   * -3.
   */
  public static int binarySearch(int[] a, int start, int len, int key) {
    int high = start + len;
    int low = start - 1;
    while (high - low > 1) {
      int guess = (high + low) / 2;
      if (a[guess] < key) {
        low = guess;
      } else {
        high = guess;
      }
    }
    if (high == start + len) {
      return ~(start + len);
    }
    else if (a[high] == key) {
        return high;
    }
    else {
        return ~high;
    }
  }

  /**
   * Rounds need*4 up to the smallest 2^n-12 for n from 4 to 31, then divides by 4: need 10 gives
   * 40, which rounds up to 52, so 13 slots.
   */
  public static int idealArraySize(int need) {
    int size = need * 4;
    int n;
    for (n = 4; n < 32; ++n) {
      if (size <= (1 << n) - 12) {
        size = (1 << n) - 12;
        break;
      }
    }
    return size / 4;
  }

  public void put(int key, E value) {
    int i = binarySearch(this.keys, 0, this.size, key);
    if (i >= 0) {
      this.values[i] = value;
    } else {
      i = ~i;
      // A deleted slot at the insertion point lies between the new key's neighbours, so writing
      // there keeps the keys sorted without any shift.
      if (i < this.size && this.values[i] == DELETED) {
        this.keys[i] = key;
        this.values[i] = value;
        return;
      }

      if (this.size >= this.keys.length) {
        int n = idealArraySize(this.size + 1);
        int[] nkeys = new int[n];
        Object[] nvalues = new Object[n];
        System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
        System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
        this.keys = nkeys;
        this.values = nvalues;
      }

      int toMove = this.size - i;
      if (toMove != 0) {
        System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
        System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
      }
      this.keys[i] = key;
      this.values[i] = value;
      ++this.size;
    }
  }
}
