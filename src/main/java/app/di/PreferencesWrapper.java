/*
 * Presents a PrefStore through Android's SharedPreferences interface, so code written against that
 * interface reads the injected ConfigurablePreferences. contains and the typed getters pass
 * straight to the delegate with the caller's default, and edits go through a PreferencesEditor
 * bound to the same store.
 */
package app.di;

import android.content.SharedPreferences;

import app.prefs.ConfigurablePreferences;
import app.prefs.PrefStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class PreferencesWrapper implements SharedPreferences {
	public final PrefStore delegate;

	@Inject
	public PreferencesWrapper(final ConfigurablePreferences delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean contains(final String key) {
		return delegate.contains(key);
	}

	@Override
	public Editor edit() {
		return new PreferencesEditor(delegate);
	}

	@Override
	public Map<String, ?> getAll() {
		// Returns a new, empty map on every call; stored values are not enumerated here.
		return new HashMap<String, Object>();
	}

	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
		return delegate.getBoolean(key, defValue);
	}

	@Override
	public float getFloat(final String key, final float defValue) {
		return delegate.getFloat(key, defValue);
	}

	@Override
	public int getInt(final String key, final int defValue) {
		return delegate.getInt(key, defValue);
	}

	@Override
	public long getLong(final String key, final long defValue) {
		return delegate.getLong(key, defValue);
	}

	@Override
	public String getString(final String key, final String defValue) {
		return delegate.getString(key, defValue);
	}

	@Override
	public Set<String> getStringSet(final String key, final Set<String> defValues) {
		return delegate.getStringSet(key, defValues);
	}

	/**
	 * Registration is accepted and discarded, so a listener passed here gets no callbacks from
	 * this wrapper; unregistering is likewise a no-op.
	 */
	@Override
	public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
	}
}
