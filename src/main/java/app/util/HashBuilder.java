package app.util;

import java.util.Arrays;

/**
 * Builds a hash code field by field: {@code total = total * multiplier + hash(field)}.
 */
public class HashBuilder {

    public final int multiplier;
    public int total;

    public HashBuilder(int initial, int multiplier) {
        this.total = initial;
        this.multiplier = multiplier;
    }

    public HashBuilder append(Object value) {
        int h;
        if (value == null) {
            h = 0;
        } else if (value instanceof Object[]) {
            h = Arrays.deepHashCode((Object[]) value);
        } else if (value.getClass().isArray()) {
            // primitive array: a one-element wrapper adds 31 to the contents hash
            h = Arrays.deepHashCode(new Object[] {value}) - 31;
        } else {
            h = value.hashCode();
        }
        total = total * multiplier + h;
        return this;
    }

    public HashBuilder append(boolean value) {
        total = total * multiplier + (value ? 0 : 1);
        return this;
    }

    public HashBuilder appendBoolean(boolean value) {
        return append(value);
    }

    public HashBuilder appendObject(Object value) {
        return append(value);
    }

    public HashBuilder appendArray(Object[] value) {
        return append((Object) value);
    }

    public HashBuilder appendInt(int value) {
        total = total * multiplier + value;
        return this;
    }

    public HashBuilder appendSuper(int superHash) {
        total = total * multiplier + superHash;
        return this;
    }

    /**
     * A hash of the instance fields of {@code object} and its superclasses, in declaration order;
     * transient fields count only when {@code testTransients} is set.
     */
    public static int reflectionHashCode(Object object, boolean testTransients) {
        HashBuilder builder = new HashBuilder(17, 37);
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(mod) || field.isSynthetic()
                        || (!testTransients && java.lang.reflect.Modifier.isTransient(mod))) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    builder.append(field.get(object));
                } catch (IllegalAccessException | RuntimeException e) {
                    // an unreadable field adds nothing
                }
            }
        }
        return builder.total;
    }
}
