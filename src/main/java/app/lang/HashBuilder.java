package app.lang;

/**
 * Builds a hash code from fields in order: total = total * multiplier + hash of each field.
 */
public class HashBuilder {
    public final int multiplier;
    public int total;

    public HashBuilder(int initial, int multiplier) {
        this.total = initial;
        this.multiplier = multiplier;
    }

    public HashBuilder appendObject(Object o) {
        total = total * multiplier + (o == null ? 0 : o.hashCode());
        return this;
    }

    public HashBuilder appendBoolean(boolean b) {
        total = total * multiplier + (b ? 0 : 1);
        return this;
    }

    public HashBuilder appendInt(int i) {
        total = total * multiplier + i;
        return this;
    }
}
