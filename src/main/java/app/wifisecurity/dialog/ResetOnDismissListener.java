/*
 * Sets settings.dialogShowing back to false whenever this dialog is dismissed, so the flag records
 * that the dialog is no longer open.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

public class ResetOnDismissListener implements DialogInterface.OnDismissListener {
    public final SecureWifiSettings settings;

    public ResetOnDismissListener(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        settings.dialogShowing = false;
    }
}
