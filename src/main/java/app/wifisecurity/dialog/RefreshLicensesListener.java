/*
 * On any dialog button, asks the settings screen to reload its licenses through refreshLicenses;
 * the dialog and the button index are ignored.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

public class RefreshLicensesListener implements DialogInterface.OnClickListener {
    public final SecureWifiSettings settings;

    public RefreshLicensesListener(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        settings.refreshLicenses();
    }
}
