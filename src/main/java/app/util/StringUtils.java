package app.util;

import java.util.Arrays;

/**
 * Null-safe string checks shared by the app's code.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** True for null, "" or whitespace only. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        // Uses Character.isWhitespace, so a non-breaking space counts as text.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == null || b == null) {
            // True only when both are null.
            return a == b;
        }
        // Compares content, so a String and a StringBuilder holding the same characters are equal.
        return a.toString().contentEquals(b);
    }

    public static <T extends CharSequence> T defaultIfEmpty(T s, T defaultValue) {
        // A null or empty s gives defaultValue, while a blank one is kept.
        return isEmpty(s) ? defaultValue : s;
    }

    public static <T extends CharSequence> T orDefault(T s, T defaultValue) {
        return defaultIfEmpty(s, defaultValue);
    }

    /** The items' strings with {@code separator} between them; null for a null array. */
    public static String join(Object[] items, String separator) {
        return items == null ? null : join(Arrays.asList(items), separator);
    }

    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            // The separator goes only between items. An empty iterable gives "", and null items
            // appear as "null".
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    /** True when one of the comma-separated tokens of {@code value} is {@code token}, ignoring case. */
    public static boolean matchesToken(String value, String token) {
        if (value == null) {
            return false;
        }
        // Each token is trimmed, so "a, B" matches "b". A null token never matches.
        for (String part : value.split(",")) {
            if (part.trim().equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }

    /** True when {@code s} holds a character other than whitespace. */
    public static boolean hasText(CharSequence s) {
        return !isBlank(s);
    }
}
