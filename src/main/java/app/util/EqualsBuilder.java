package app.util;

import java.util.Arrays;

/**
 * Builds an equals result field by field: {@link #isEqual} stays true while every appended pair
 * is equal.
 */
public class EqualsBuilder {

    public boolean isEqual = true;

    public EqualsBuilder append(Object lhs, Object rhs) {
        // Once a pair differs, the result stays false and later pairs are not compared.
        if (isEqual) {
            // Two arrays compare by content, nested arrays included. Any other pair uses equals,
            // with null equal only to null.
            if (lhs instanceof Object[] && rhs instanceof Object[]) {
                isEqual = Arrays.deepEquals((Object[]) lhs, (Object[]) rhs);
            } else {
                isEqual = lhs == null ? rhs == null : lhs.equals(rhs);
            }
        }
        return this;
    }

    public EqualsBuilder append(boolean lhs, boolean rhs) {
        if (isEqual) {
            isEqual = lhs == rhs;
        }
        return this;
    }

    public EqualsBuilder appendBoolean(boolean lhs, boolean rhs) {
        return append(lhs, rhs);
    }

    public EqualsBuilder appendInt(int lhs, int rhs) {
        if (isEqual) {
            isEqual = lhs == rhs;
        }
        return this;
    }

    public EqualsBuilder appendObject(Object lhs, Object rhs) {
        return append(lhs, rhs);
    }

    public EqualsBuilder appendArray(Object[] lhs, Object[] rhs) {
        if (isEqual) {
            isEqual = Arrays.deepEquals(lhs, rhs);
        }
        return this;
    }
}
