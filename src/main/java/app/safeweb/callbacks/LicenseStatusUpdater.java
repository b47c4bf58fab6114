package app.safeweb.callbacks;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment$SettingsLoader;

import app.bandwidth.status.LicenseSummary;

/**
 * Runnable that pushes a loaded license summary into two preference widgets on the settings
 * fragment.
 */
public class LicenseStatusUpdater implements Runnable {
    public final SimpleSafeWebPreferenceFragment$SettingsLoader owner;
    public final LicenseSummary licenseStatus;

    public LicenseStatusUpdater(SimpleSafeWebPreferenceFragment$SettingsLoader owner, LicenseSummary licenseStatus) {
        this.owner = owner;
        this.licenseStatus = licenseStatus;
    }

    @Override
    public void run() {
        // The label is the configured prefix followed by the protection level, concatenated with
        // no separator added here.
        owner.this$0.protectionLevelPreference.O(owner.this$0.getTextConfig()
                        .getProtectionLevelValuePrefix()
                        + licenseStatus.protectionLevel);
        // The status text is a fixed literal chosen by the enabled flag and is not localized.
        owner.this$0.statusPreference
                .O(licenseStatus.enabled ? "Enabled": "Disabled");
        // U and V receive identical arrays built from the same entries list, so both stay the same
        // length.
        owner.this$0.statusPreference.U = licenseStatus.entries
                .toArray(new String[0]);
        owner.this$0.statusPreference.V = licenseStatus.entries
                .toArray(new String[0]);
    }
}
