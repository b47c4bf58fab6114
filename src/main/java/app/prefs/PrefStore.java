package app.prefs;

import java.util.Map;
import java.util.Set;

/**
 * A generic abstraction of the platform preferences storage for all data types.
 *
 */
public interface PrefStore {

  /** Returns true if the key exists, regardless of its value type. */
  boolean contains(String key);

  /** Get a boolean value for the preference, using the default if not found. */
  boolean getBoolean(String key, boolean defValue);

  /** Get a float value for the preference, using the default if not found. */
  float getFloat(String key, float defValue);

  /** Get a integer value for the preference, using the default if not found. */
  int getInt(String key, int defValue);

  /** Get a long value for the preference, using the default if not found. */
  long getLong(String key, long defValue);

  /** Get a string value for the preference, using the default if not found. */
  String getString(String key, String defValue);

  /** Get a string set value for the preference, using the default if not found. */
  Set<String> getStringSet(String key, Set<String> defValues);

  /** Get all values. */
  Map<String, ?> getAll();

  /** Put a boolean value for the preference. Returns true on success. */
  boolean putBoolean(String key, boolean value);
  
  /**
   * Its contract is set by implementations. The name alone gives no further rule.
   */
  boolean putBooleanWithDefault(String key, boolean value);

  /** Put a integer value for the preference. Returns true on success. */
  boolean putInt(String key, int value);

  /** Put a long value for the preference. Returns true on success. */
  boolean putLong(String key, long value);
  
  /**
   * The async flag is passed to implementations. Its meaning is defined there.
   */
  boolean putLongWithFlag(String key, long value, boolean async);

  /** Put a string value for the preference. Returns true on success. */
  boolean putString(String key, String value);

  /** Put a set of string values for the preference. Returns true on success. */
  boolean putStringSet(String key, Set<String> values);
  
  /** Put all of the values in the specified map. Returns true on success. */
  boolean putAll(Map<String, PrefValue> prefMap);

  /** Remove the preference corresponding to the specified key. */
  void remove(String key);
}
