package app.prefs;

import java.util.Map;
import java.util.Set;

/**
 * Typed accessors for stored preferences that fall back to the default registered for each key.
 */
public interface PreferencesApi {
    /**
     * Returns the value for key, whichever type is configured, or null if no default exists.
     * Returned Object will be Boolean, Integer, Long, Float, String, or Set<String> according to the PrefKey setting
     */
    Object getValue(PrefKey key);

    Set<String> getStringSet(PrefKey key);

    /**
     * Checks a string value for a key without storing it.
     */
    boolean isValidString(PrefKey key, String value);

    boolean setLong(PrefKey key, long value);

    @Deprecated
    boolean isOptimizationLevel2();

    Boolean getMmcApprovedDetailedStats();

    boolean getBooleanOrDefault(PrefKey key, boolean defaultValue);

    String getString(PrefKey key);

    @Deprecated
    boolean isOptimizationLevel4();

    @Deprecated
    boolean isOptimizationLevel1();

    long getLong(PrefKey key);

    int getInt(PrefKey key);

    boolean setInt(PrefKey key, int value);

    boolean putAll(Map<PrefKey, PrefValue> values);

    void clearThrottlingOverride();

    boolean setStringPref(PrefKey key, String value);

    boolean getBoolean(PrefKey key);

    void removeKey(PrefKey key);

    void setMmcApprovedDetailedStats(Boolean allowed);

    boolean setStringSet(PrefKey key, Set<String> values);

    /**
     * The flag is passed to the store along with the value; what it means is up to the store.
     */
    boolean setLongWithFlag(PrefKey key, long value, boolean flag);

    boolean getBooleanDefaultTrue(PrefKey key);

    boolean isDeveloperMode();

    boolean setBoolean(PrefKey key, boolean value);

    boolean getLastSeenEnabledState();

    boolean removeIfPresent(PrefKey key);

    boolean setString(PrefKey key, String value);

    @Deprecated
    boolean isAdvancedOptimization();

    String getLatestInitializationTime();

    /**
     * Developer mode under its other name. (DEBUG_MODE is not a flag: it holds the cache mode's
     * index as a string, so it cannot be read with getBoolean.)
     */
    default boolean isDebugMode() {
        return isDeveloperMode();
    }
}
