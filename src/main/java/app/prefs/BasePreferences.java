/*
 * Stores string-set preferences, falling back to each key's default on reads and running an
 * optional validator before writes. Every method locks on the key object, so updates to one key
 * are serialized while other keys proceed independently. Because Java monitors are reentrant, the
 * update methods can call getStringSet and setStringSet while already holding that lock.
 */
package app.prefs;

import java.util.HashSet;
import java.util.Set;

public abstract class BasePreferences implements PreferencesApi {
    public PrefStore store;
    public PrefDefaults defaults;
    public PreferenceValidator validator;

    public BasePreferences(PrefStore store, PrefDefaults defaults, PreferenceValidator validator) {
        this.store = store;
        this.defaults = defaults;
        this.validator = validator;
    }

    @Override
    public Set<String> getStringSet(PrefKey key) {
        synchronized (key) {
            // A missing default raises IllegalStateException and a default of another type raises
            // ClassCastException, so the store is only queried with a set fallback.
            PrefValue defaultValue = defaults.getDefault(key);
            if (defaultValue == null) {
                throw new IllegalStateException("No default for key: " + key);
            } else if (defaultValue.type != PrefValueType.StringSet) {
                throw new ClassCastException("Preference default is unexpected type: key=" + key +
                        ", type=" + defaultValue.type);
            }
            return store.getStringSet(key.key, defaultValue.getStringSet());
        }
    }

    @Override
    public boolean isValidString(PrefKey key, String value) {
        synchronized (key) {
            // Edits a copy so the set returned by getStringSet is left unchanged; returns true
            // only when the value was present and the reduced set was written back.
            Set<String> stringSet = new HashSet<String>(getStringSet(key));
            if (stringSet.contains(value) && stringSet.remove(value)) {
                setStringSet(key, stringSet);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean setStringPref(PrefKey key, String intValue) {
        synchronized (key) {
            Set<String> stringSet = getStringSet(key);
            HashSet<String> newSet = new HashSet<String>(stringSet.size() + 1);
            newSet.addAll(stringSet);
            newSet.add(intValue);
            setStringSet(key, newSet);
            // True only when the value was new: adding c to {a,b} gives size 3 > 2, while adding a
            // leaves 2, so false.
            return newSet.size() > stringSet.size();
        }
    }

    @Override
    public boolean setStringSet(PrefKey key, Set<String> value) {
        synchronized (key) {
            if (validator != null && !validator.checkStringSet(key, value)) {
                return false;
            }
            return store.putStringSet(key.key, value);
        }
    }

}
