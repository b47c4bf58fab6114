package app.debug.stats;

import android.preference.Preference;

/**
 * Accepts a switch change on the settings screen; the stored value then reaches the screen's
 * shared-preference listener, which applies it.
 */
public class PreferenceToggleListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;

    public PreferenceToggleListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsFragment.log.info("{} new value={}", preference.getKey(), newValue);
        // Returning true lets the preference store the new value. False would reject it, and the
        // shared-preference listener would never hear of the change.
        return true;
    }
}
