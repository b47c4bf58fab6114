/*
 * Forwards every shared-preference change as a PrefSession event, built from the changed key, the
 * held PrefStore and the PrefDefaults, through the ResponseHandler's onComplete.
 */
package app.di;

import android.content.SharedPreferences;

import app.prefs.PrefSession;

public class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	public final app.cache.usage.ResponseHandler eventBus;

	public final app.prefs.PrefStore prefs;

	public final app.prefs.PrefDefaults keyFilter;

	public PreferenceChangeListener(final app.prefs.PrefStore prefs, final app.prefs.PrefDefaults keyFilter, final app.cache.usage.ResponseHandler eventBus) {
		this.prefs = prefs;
		this.keyFilter = keyFilter;
		this.eventBus = eventBus;
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// The event is built from the injected prefs, not from the SharedPreferences instance that
		// fired the change; that argument is ignored.
		final PrefSession ev = new PrefSession(prefs, key, keyFilter);
		eventBus.onComplete(ev);
	}
}
