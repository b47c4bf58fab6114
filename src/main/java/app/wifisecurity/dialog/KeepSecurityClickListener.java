/*
 * Handles the keep-security button. On click it reports a tracker event whose label joins a fixed
 * text, the license id and the settings' tracking label, then dismisses the dialog.
 */
package app.wifisecurity.dialog;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

import app.license.License;

public class KeepSecurityClickListener implements View.OnClickListener {
	public final SecureWifiSettings settings;
	public final License securityState;
	public final AlertDialog dialog;

	public KeepSecurityClickListener(SecureWifiSettings settings,
			License securityState, AlertDialog dialog) {
		this.settings = settings;
		this.securityState = securityState;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		settings.tracker.onLicenseUpdated("SecureWifiSettings", new StringBuilder("3.25 - SWF Screen, Keep security ")
				.append(securityState.licenseId).append("-").append(settings.trackingLabel).toString(),
				null, (long) -1);
		// The event is recorded before the dialog closes.
		dialog.dismiss();
	}

}
