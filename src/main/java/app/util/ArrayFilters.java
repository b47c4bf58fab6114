package app.util;

import java.util.Arrays;

/**
 * Array helpers, and array renderings for log lines.
 */
public final class ArrayFilters {

    private ArrayFilters() {
    }

    /** A copy of {@code array} with {@code item} added at the end. */
    public static String[] append(String[] array, String item) {
        // copyOf pads the new last slot with null, and it is then filled with item.
        String[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = item;
        return result;
    }

    /** The items of first followed by those of second. */
    public static String[] combine(String[] first, String[] second) {
        // The first array's items are copied into a longer array, and second fills the tail from
        // index first.length. For example, lengths 2 and 3 give 5.
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static String arrayToString(String[] values) {
        return Arrays.toString(values);
    }

    public static String arrayToString(int[] values) {
        return Arrays.toString(values);
    }
}
