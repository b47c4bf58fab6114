/*
 * Runnable that copies one LicenseSummary into two preferences of the safe-web fragment. The level
 * goes into the protection-level summary, and the enabled flag and entry list go into the
 * internet-security preference.
 */
package app.safeweb.callbacks;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;

import app.core.web.akamai.LicenseSummary;

public class LicenseStatusUpdater implements Runnable {
    public final SimpleSafeWebPreferenceFragment owner;
    public final LicenseSummary licenseStatus;

    public LicenseStatusUpdater(SimpleSafeWebPreferenceFragment owner, LicenseSummary licenseStatus) {
        this.owner = owner;
        this.licenseStatus = licenseStatus;
    }

    @Override
    public void run() {
        // The summary is the configured prefix followed by the level, so prefix "Level: " with
        // level 2 reads "Level: 2".
        owner.protectionLevelPref.setSummary(owner.getSafeWebFeatureUIConfig()
                        .getProtectionLevelValuePrefix()
                        + licenseStatus.level);
        // The enabled flag maps to one of two fixed words, so a false value always shows
        // "Disabled".
        owner.internetSecurityPref
                .setSummary(licenseStatus.enabled ? "Enabled": "Disabled");
        // Entries and values receive identical arrays built from the same entries list, so both stay the same
        // length.
        owner.internetSecurityPref.setEntries(licenseStatus.entries
                .toArray(new String[0]));
        owner.internetSecurityPref.setEntryValues(licenseStatus.entries
                .toArray(new String[0]));
    }
}
