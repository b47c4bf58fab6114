/*
 * UI-thread task that shows a fetched license on the web-blocking screen. The protection summary
 * is the configured prefix plus the level, internet security reads Enabled or Disabled, and the
 * license entries become that list's entries and values.
 */
package app.settings.feature2;

import app.core.web.akamai.LicenseSummary;

public class SafeWebStatusUpdater implements Runnable{
	public final SafeWebSettingsFragment owner;
	public final LicenseSummary status;

	public SafeWebStatusUpdater(SafeWebSettingsFragment owner, LicenseSummary status){
		this.owner = owner;
		this.status = status;
	}

	@Override
	public void run() {
		owner.protectionLevelPref.setSummary(owner.uiConfig.getProtectionLevelValuePrefix() + status.level);
		owner.internetSecurityPref.setSummary(status.enabled ? "Enabled" : "Disabled");
		owner.internetSecurityPref.setEntries(status.entries.toArray(new String[]{}));
		owner.internetSecurityPref.setEntryValues(status.entries.toArray(new String[]{}));
	}
}
