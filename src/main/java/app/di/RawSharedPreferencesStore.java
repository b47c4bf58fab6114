package app.di;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.prefs.ExtendedPreferences;
import app.prefs.PrefValue;

import java.util.Map;
import java.util.Set;

/**
 * A preference store written straight to Android's shared preferences: the app's default
 * preferences, or a named preferences file.
 */
public class RawSharedPreferencesStore implements ExtendedPreferences, CacheEngineSettings {

    /**
     * Every read and write goes straight to this object; this class keeps no copy, so a value
     * written elsewhere to the same file is seen at once.
     */
    public final SharedPreferences preferences;

    /**
     * The default preferences are reached through the deprecated PreferenceManager, and the
     * annotation keeps that call from warning.
     */
    @SuppressWarnings("deprecation")
    public RawSharedPreferencesStore(Context context) {
        this(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public RawSharedPreferencesStore(Context context, String name) {
        // MODE_PRIVATE keeps the named file readable only by this app.
        this(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public RawSharedPreferencesStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public SharedPreferences prefs() {
        return preferences;
    }

    @Override public boolean contains(String key) { return preferences.contains(key); }

    @Override public boolean getBoolean(String key, boolean defValue) { return preferences.getBoolean(key, defValue); }

    @Override public float getFloat(String key, float defValue) { return preferences.getFloat(key, defValue); }

    @Override public int getInt(String key, int defValue) { return preferences.getInt(key, defValue); }

    @Override public long getLong(String key, long defValue) { return preferences.getLong(key, defValue); }

    @Override public String getString(String key, String defValue) { return preferences.getString(key, defValue); }

    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return preferences.getStringSet(key, defValues); }

    @Override public Map<String, ?> getAll() { return preferences.getAll(); }

    /**
     * commit() writes synchronously on the caller's thread and returns whether the write reached
     * storage.
     */
    @Override public boolean putBoolean(String key, boolean value) { return preferences.edit().putBoolean(key, value).commit(); }

    /**
     * Writes nothing: whether the key is held (as ConfigurablePreferences, whose value flag only
     * adds its overrides; a raw store has none). getBooleanOrDefault/getBooleanDefaultTrue ask it
     * whether a string key such as BILLING_METHOD is set.
     */
    @Override public boolean putBooleanWithDefault(String key, boolean value) {
        return preferences.contains(key);
    }

    @Override public boolean putInt(String key, int value) { return preferences.edit().putInt(key, value).commit(); }

    @Override public boolean putLong(String key, long value) { return preferences.edit().putLong(key, value).commit(); }

    /** Writes asynchronously (apply) when async is set, else at once (commit). */
    @Override public boolean putLongWithFlag(String key, long value, boolean async) {
        // With async set, apply() returns before the value is stored, so true is returned even if
        // the later disk write fails.
        SharedPreferences.Editor editor = preferences.edit().putLong(key, value);
        if (async) {
            editor.apply();
            return true;
        }
        return editor.commit();
    }

    @Override public boolean putString(String key, String value) { return preferences.edit().putString(key, value).commit(); }

    @Override public boolean putStringSet(String key, Set<String> values) { return preferences.edit().putStringSet(key, values).commit(); }

    /**
     * All entries go through one editor and one commit, so the map is written in a single step. An
     * empty map commits no change, and a null value fails on value.type.
     */
    @Override public boolean putAll(Map<String, PrefValue> prefMap) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, PrefValue> entry : prefMap.entrySet()) {
            PrefValue value = entry.getValue();
            String key = entry.getKey();
            switch (value.type) {
                case Boolean: editor.putBoolean(key, value.getBoolean()); break;
                case Int: editor.putInt(key, value.getInt()); break;
                case Long: editor.putLong(key, value.getLong()); break;
                case Float: editor.putFloat(key, value.getFloat()); break;
                case String: editor.putString(key, value.getString()); break;
                case StringSet: editor.putStringSet(key, value.getStringSet()); break;
            }
        }
        return editor.commit();
    }

    /**
     * The result of commit() is dropped, so a failed removal goes unreported.
     */
    @Override public void remove(String key) { preferences.edit().remove(key).commit(); }
}
