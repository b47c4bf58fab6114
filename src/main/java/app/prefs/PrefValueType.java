package app.prefs;

/**
 * An enumeration of all supported preference value types.
 *
 */
public enum PrefValueType {
  /**
   * The constant names match the PrefValue getters. Each PrefValue holds exactly one of these
   * types.
   */
  Boolean,
  Int,
  Long,
  Float,
  String,
  StringSet,
}
