/*
 * Serializable holder of a string stamped with the wall-clock milliseconds at construction. The
 * no-argument constructor leaves value null and marks the timestamp with -1.
 */
package app.cache.key;

import app.util.FormatHelper;

import java.io.Serializable;

public class TimestampedValue implements Serializable {
    public final String value;
    public final long timestampMillis;

    public TimestampedValue() {
        this.value = null;
        this.timestampMillis = -1;
    }

    public TimestampedValue(String value) {
        this.value = value;
        this.timestampMillis = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return FormatHelper.builder("Value: \"").append(this.value)
                .append("\"; DateTimeMillis: ").append(this.timestampMillis).toString();
    }
}
