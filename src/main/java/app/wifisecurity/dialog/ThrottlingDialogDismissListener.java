/*
 * Dialog button handler that only closes the dialog, so nothing is saved; the setting passed to
 * the constructor is discarded.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings.ThrottlingSetting;

public class ThrottlingDialogDismissListener implements DialogInterface.OnClickListener {
    public ThrottlingDialogDismissListener(ThrottlingSetting owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
