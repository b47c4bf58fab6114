package app.common;

/**
 * Builds a hash code from fields in order: hash = hash * multiplier + hash of each field.
 */
public class HashBuilder {
    public final int multiplier;
    public int hash;

    public HashBuilder(int initial, int multiplier) {
        this.hash = initial;
        this.multiplier = multiplier;
    }

    public HashBuilder append(Object o) {
        hash = hash * multiplier + (o == null ? 0 : o.hashCode());
        return this;
    }
}
