/*
 * Immutable tagged value for one preference. The type field records which typed field holds the
 * value, and the others stay zero, false or null. Each typed constructor delegates to the full
 * constructor. Each getter returns its field only when type matches and throws ClassCastException
 * otherwise. The kind passed in is kept only as the dynamic flag.
 */
package app.prefs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A class wrapping a particular preference value.
 *
 */
public class PrefValue {
  public enum ValueKind {
    DYNAMIC,

    STATIC,
  }
  
  // The value type.
  public final PrefValueType type;
  public final boolean dynamic;
  
  // These are only valid if the type field matches the appropriate one
  public final boolean boolValue;
  public final int intValue;
  public final float floatValue;
  public final long longValue;
  public final String stringValue;
  public final Set<String> stringSet;
  
  public PrefValue(ValueKind kind, long value) {
    this(PrefValueType.Long, kind, false, 0, value, 0, null, null);
  }
  
  public PrefValue(ValueKind kind, int value) {
    this(PrefValueType.Int, kind, false, value, 0, 0, null, null);
  }
  
  public PrefValue(ValueKind kind, boolean value) {
    this(PrefValueType.Boolean, kind, value, 0, 0, 0, null, null);
  }
  
  public PrefValue(ValueKind kind, String value) {
    this(PrefValueType.String, kind, false, 0, 0, 0, value, null);
  }
  
  public PrefValue(ValueKind kind, Set<String> value) {
    this(PrefValueType.StringSet, kind, false, 0, 0, 0, null, value);
  }
  
  public boolean getBoolean() {
    if (type == PrefValueType.Boolean) {
      return boolValue;
    }
    throw new ClassCastException();
  }
  
  /**
   * No typed constructor takes a float, so a Float value can only be built through the full
   * constructor.
   */
  public float getFloat() {
    if (type == PrefValueType.Float) {
      return floatValue;
    }
    throw new ClassCastException();
  }
  
  public int getInt() {
    if (type == PrefValueType.Int) {
      return intValue;
    }
    throw new ClassCastException();
  }
  
  public long getLong() {
    if (type == PrefValueType.Long) {
      return longValue;
    }
    throw new ClassCastException();
  }
  
  public String getString() {
    if (type == PrefValueType.String) {
      return stringValue;
    }
    throw new ClassCastException();
  }
  
  public Set<String> getStringSet() {
    if (type == PrefValueType.StringSet) {
      return stringSet;
    }
    throw new ClassCastException();
  }
  
  /**
   * The argument order is int, then long, then float, which differs from the field order. The
   * typed constructors pass 0 for the numeric slots they do not use.
   */
  public PrefValue(PrefValueType type, ValueKind kind, boolean boolValue, int intValue,
      long longValue, float floatValue, String stringValue, Set<String> stringSetValue) {
    this.type = type;
    // Any kind other than DYNAMIC, including null, yields a static value.
    this.dynamic = (kind == ValueKind.DYNAMIC);
    this.boolValue = boolValue;
    this.intValue = intValue;
    this.floatValue = floatValue;
    this.longValue = longValue;
    this.stringValue = stringValue;
    // The set is copied into a new HashSet and wrapped as unmodifiable. Later changes to the
    // caller's set do not show here, and getStringSet callers cannot modify it. A null set stays
    // null.
    this.stringSet = stringSetValue != null ? Collections.unmodifiableSet(new HashSet<String>(stringSetValue)) : null;
  }
}
