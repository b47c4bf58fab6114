package common.text.builder.util;

/**
 * Starts string builders for toString() output.
 */
public final class StringBuilders {
    private StringBuilders() {
    }

    public static StringBuilder create(String start) {
        // Each call returns a new builder; the start text must not be null.
        return new StringBuilder(start);
    }
}
