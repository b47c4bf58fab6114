package lib.engine.util.strings;

import java.util.Arrays;

/**
 * Array renderings for log lines.
 */
public final class ArrayFilters {

    private ArrayFilters() {
    }

    public static String arrayToString(String[] values) {
        return Arrays.toString(values);
    }

    public static String arrayToString(int[] values) {
        return Arrays.toString(values);
    }
}
