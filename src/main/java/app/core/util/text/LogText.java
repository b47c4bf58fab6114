package app.core.util.text;

/**
 * Text that may hold credentials, made safe for a log line: only its length is shown.
 */
public final class LogText {
    private LogText() {
    }

    public static String forLog(String text) {
        // For example, "abc" gives "<3 chars>", and null gives "null".
        return text == null ? "null" : "<" + text.length() + " chars>";
    }
}
