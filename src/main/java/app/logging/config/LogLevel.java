package app.logging.config;

/**
 * Log levels, numbered 0 (OFF) to 7 (ALL) from least to most verbose; the number is what the
 * "log_level" preference stores.
 */
public enum LogLevel {
    OFF(0), FATAL(1), ERROR(2), WARN(3), INFO(4), DEBUG(5), TRACE(6), ALL(7);

    /** Used when neither the preference nor the config names a level. */
    public static final LogLevel DEFAULT = WARN;

    public final int value;
    /** The value as stored in the preference. */
    public final String code;

    LogLevel(int value) {
        this.value = value;
        // Kept as decimal text, e.g. WARN stores "3", so the preference and fromValue agree on the
        // number.
        this.code = String.valueOf(value);
    }

    /** The level numbered {@code value}, or {@link #DEFAULT} for an unknown number. */
    public static LogLevel fromValue(int value) {
        for (LogLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        // A stored number outside 0..7, e.g. -1 or 8, loads as WARN instead of failing.
        return DEFAULT;
    }
}
