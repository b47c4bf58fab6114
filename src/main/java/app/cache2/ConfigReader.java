package app.cache2;

import app.cache.error.WrappedException;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of named column values.
 */
public class ConfigReader {
    public final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    /** A missing or non-numeric value is reported as a WrappedException. */
    public int getInt(String key) throws WrappedException {
        Object v = values.get(key);
        try {
            return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            throw new WrappedException("Not an int: " + key, e);
        }
    }

    public long getLong(String key) throws WrappedException {
        Object v = values.get(key);
        try {
            return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            throw new WrappedException("Not a long: " + key, e);
        }
    }
}
