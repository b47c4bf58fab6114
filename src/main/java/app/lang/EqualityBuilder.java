package app.lang;

import java.util.Objects;

/**
 * Compares fields pair by pair; equal stays true only while every pair matched.
 */
public class EqualityBuilder {
    public boolean equal = true;

    public EqualityBuilder appendObject(Object a, Object b) {
        if (equal) {
            equal = Objects.equals(a, b);
        }
        return this;
    }

    public EqualityBuilder appendBoolean(boolean a, boolean b) {
        if (equal) {
            equal = a == b;
        }
        return this;
    }

    public EqualityBuilder appendInt(int a, int b) {
        if (equal) {
            equal = a == b;
        }
        return this;
    }
}
