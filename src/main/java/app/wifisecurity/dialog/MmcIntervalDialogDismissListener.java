/*
 * Dialog button handler that only closes the dialog, so nothing is saved; the setting passed to
 * the constructor is discarded.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings.MmcIntervalSetting;

public class MmcIntervalDialogDismissListener implements DialogInterface.OnClickListener {
    public MmcIntervalDialogDismissListener(MmcIntervalSetting owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
