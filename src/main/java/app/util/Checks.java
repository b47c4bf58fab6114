package app.util;

/**
 * Argument checks.
 */
public final class Checks {
    private Checks() {
    }

    /**
     * Throws IllegalArgumentException with message when condition is false, and does nothing
     * otherwise.
     */
    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Throws NullPointerException with {@code message} when {@code value} is null. */
    public static <T> T requireNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * A soft check: returns the condition and throws nothing, so the caller decides what a failed
     * check means (for example leaving a value null for a later null check to report).
     */
    public static boolean check(boolean condition) {
        return condition;
    }
}
