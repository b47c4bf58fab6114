package app.setup.auth;

import app.json2.JsonConvertible;

import java.util.Collection;
import java.util.Map;

/**
 * JSON text helpers (escaping, values of request bodies) and the masking of secrets in logs.
 */
public final class JsonUtils {
    /** Longest body text written to a log line. */
    public static final int MAX_LOGGED_LENGTH = 2048;

    private JsonUtils() {
    }

    /** Appends the text with JSON string escapes (no surrounding quotes). */
    public static void appendEscaped(String s, StringBuffer sb) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
    }

    /** The text with JSON string escapes (no surrounding quotes); null gives "". */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length() + 8);
        appendEscaped(s, sb);
        return sb.toString();
    }

    /**
     * JSON for one value: null, numbers and booleans as they are, maps and lists as objects and
     * arrays, anything else as a string.
     */
    public static String valueToJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof JsonConvertible) {
            return ((JsonConvertible) value).toJson();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof Map) {
            StringBuffer sb = new StringBuffer("{");
            boolean first = true;
            for (Object o : ((Map<?, ?>) value).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append('"');
                appendEscaped(String.valueOf(e.getKey()), sb);
                sb.append("\":").append(valueToJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof Collection || value instanceof Object[]) {
            Iterable<?> items = value instanceof Collection ? (Collection<?>) value
                    : java.util.Arrays.asList((Object[]) value);
            StringBuffer sb = new StringBuffer("[");
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(valueToJson(item));
            }
            return sb.append(']').toString();
        }
        StringBuffer sb = new StringBuffer("\"");
        appendEscaped(String.valueOf(value), sb);
        return sb.append('"').toString();
    }

    /** A value as JSON text for debug logs. */
    public static String toJson(Object value) {
        return valueToJson(value);
    }

    /** A body for a log line, cut to MAX_LOGGED_LENGTH characters. */
    public static String toLoggable(String body) {
        if (body == null || body.length() <= MAX_LOGGED_LENGTH) {
            return body;
        }
        return body.substring(0, MAX_LOGGED_LENGTH) + "...(" + body.length() + " chars)";
    }

    /** A secret for a log line: its first four characters, the rest starred. */
    public static String redact(String secret) {
        if (secret == null) {
            return null;
        }
        int shown = Math.min(4, secret.length() / 2);
        StringBuilder sb = new StringBuilder(secret.substring(0, shown));
        for (int i = shown; i < secret.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    /** A personal value (e-mail, setting) for a log line: only its length. */
    public static String mask(String value) {
        return value == null ? "null" : "<" + value.length() + " chars>";
    }

    /** A link for a log line: its query (which carries the activation values) is left out. */
    public static String toLogString(Object uri) {
        if (uri == null) {
            return "null";
        }
        String s = uri.toString();
        int q = s.indexOf('?');
        return q < 0 ? s : s.substring(0, q) + "?<redacted>";
    }
}
