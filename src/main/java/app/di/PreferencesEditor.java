/*
 * Implements the SharedPreferences.Editor contract on a PrefStore by buffering edits until commit
 * or apply. Puts collect in a pending map, removals in a key set, and clear sets a flag. Commit
 * and apply then delete the removed keys, write all pending values with one putAll, and reset the
 * buffer in a finally block.
 */
package app.di;

import android.content.SharedPreferences.Editor;

import app.prefs.PrefStore;
import app.prefs.PrefValue;
import app.prefs.PrefValueType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferencesEditor implements Editor {
    public final PrefStore store;
    /**
     * Keyed by preference name, so a second put on the same key before commit replaces the first.
     */
    public final Map<String, PrefValue> pending = new HashMap<>();
    /**
     * Removed keys are removed from the store on commit or apply, before the pending values are
     * written.
     */
    public final Set<String> removedKeys = new HashSet<>();
    /** Set by clear: every stored key is removed on commit or apply, before the pending values. */
    public boolean clearStore;

    public PreferencesEditor(PrefStore store) {
        this.store = store;
    }


    @Override public Editor putString(String key, String value) {
        // Every put marks its value STATIC; the value type is settled by which PrefValue
        // constructor overload the argument selects.
        pending.put(key, new PrefValue(PrefValue.ValueKind.STATIC, value));
        return this;
    }

    @Override public Editor putStringSet(String key, Set<String> value) {
        pending.put(key, new PrefValue(PrefValue.ValueKind.STATIC, value));
        return this;
    }

    @Override public Editor putInt(String key, int value) {
        pending.put(key, new PrefValue(PrefValue.ValueKind.STATIC, value));
        return this;
    }

    @Override public Editor putLong(String key, long value) {
        pending.put(key, new PrefValue(PrefValue.ValueKind.STATIC, value));
        return this;
    }

    @Override public Editor putFloat(String key, float value) {
        pending.put(key, new PrefValue(PrefValueType.Float, PrefValue.ValueKind.STATIC, false, 0, 0L, value, null, null));
        return this;
    }

    @Override public Editor putBoolean(String key, boolean value) {
        pending.put(key, new PrefValue(PrefValue.ValueKind.STATIC, value));
        return this;
    }

    @Override public Editor remove(String key) {
        // A key that was also put stays pending, and removals run before the write. So remove("a")
        // followed by putInt("a", 1) commits a as 1.
        removedKeys.add(key);
        return this;
    }

    @Override public Editor clear() {
        // Drops the pending edits; the data already in the store is removed on commit or apply.
        clearStore = true;
        // Puts made after clear go into the emptied map and are written after the wipe. For
        // example, clear().putInt("a", 1).commit() empties the store and then stores a = 1.
        pending.clear();
        removedKeys.clear();
        return this;
    }

    @Override public boolean commit() {
        boolean result = false;
        try {
            if (clearStore) {
                // The wipe reuses the removal loop by adding every stored key to removedKeys.
                removedKeys.addAll(store.getAll().keySet());
            }
            for (String key : removedKeys) {
                store.remove(key);
            }
            // Commit returns whatever putAll reports; the removals do not affect the result.
            result = store.putAll(pending);
        } finally {
            // The reset runs even when the store throws, so a failed commit drops the whole batch
            // and leaves the editor ready for reuse.
            pending.clear();
            removedKeys.clear();
            clearStore = false;
        }
        return result;
    }

    @Override public void apply() {
        try {
            if (clearStore) {
                removedKeys.addAll(store.getAll().keySet());
            }
            for (String key : removedKeys) {
                store.remove(key);
            }
            // Follows the same sequence as commit, but discards putAll's result.
            store.putAll(pending);
        } finally {
            pending.clear();
            removedKeys.clear();
            clearStore = false;
        }
    }
}
