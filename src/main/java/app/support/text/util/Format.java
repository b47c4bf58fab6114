package app.support.text.util;

/**
 * String building helpers for log and error texts.
 */
public final class Format {
    private Format() {
    }

    public static String concat(Object... parts) {
        return appendAll(new StringBuilder(), parts);
    }

    public static StringBuilder startBuilder(String start) {
        return new StringBuilder(start);
    }

    /** Appends every part to the builder and returns the whole text. */
    public static String appendAll(StringBuilder sb, Object... parts) {
        // No separator is added between parts, and a null part is appended as the text "null".
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
