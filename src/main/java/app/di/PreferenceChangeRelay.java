package app.di;

import android.content.SharedPreferences;

import com.google.common.eventbus.Subscribe;

import app.prefs.PrefSession;
import app.prefs.PrefStore;

import java.util.Map;
import java.util.Set;

/**
 * Registered on the event bus: hands each preference change posted there (a PrefSession naming
 * the store and the key) to a shared-preferences listener, with a read-only view of the store.
 */
public class PreferenceChangeRelay {

    public final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public PreferenceChangeRelay(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Guava's EventBus calls this for each posted PrefSession. A plain EventBus runs it on the
     * posting thread.
     */
    @Subscribe
    public void onEvent(PrefSession change) {
        // The namespace of the session is passed as the changed key. Each event gets a new view,
        // so listeners cannot compare the SharedPreferences by identity.
        listener.onSharedPreferenceChanged(new StoreView(change.store), change.namespace);
    }

    /** Shared preferences read from a preference store; writing is not offered. */
    public static class StoreView implements SharedPreferences {

        public final PrefStore store;

        public StoreView(PrefStore store) {
            this.store = store;
        }

        /**
         * Every read is forwarded to the store when it is made, so it sees the store's current
         * values.
         */
        @Override public Map<String, ?> getAll() { return store.getAll(); }

        @Override public String getString(String key, String defValue) { return store.getString(key, defValue); }

        @Override public Set<String> getStringSet(String key, Set<String> defValues) { return store.getStringSet(key, defValues); }

        @Override public int getInt(String key, int defValue) { return store.getInt(key, defValue); }

        @Override public long getLong(String key, long defValue) { return store.getLong(key, defValue); }

        @Override public float getFloat(String key, float defValue) { return store.getFloat(key, defValue); }

        @Override public boolean getBoolean(String key, boolean defValue) { return store.getBoolean(key, defValue); }

        @Override public boolean contains(String key) { return store.contains(key); }

        /**
         * A listener that tries to write or register through the view gets
         * UnsupportedOperationException.
         */
        @Override public Editor edit() { throw new UnsupportedOperationException("read-only view of a preference store"); }

        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            throw new UnsupportedOperationException("read-only view of a preference store");
        }

        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            throw new UnsupportedOperationException("read-only view of a preference store");
        }
    }
}
