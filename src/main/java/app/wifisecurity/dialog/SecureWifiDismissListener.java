/*
 * Clears settings.dialogShowing whenever the dialog is dismissed, whether by a button, a back
 * press or a dismiss() call.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

public class SecureWifiDismissListener implements DialogInterface.OnDismissListener {
	public final SecureWifiSettings settings;
	
	public SecureWifiDismissListener(SecureWifiSettings settings) {
		this.settings = settings;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		settings.dialogShowing = false;
	}
}
