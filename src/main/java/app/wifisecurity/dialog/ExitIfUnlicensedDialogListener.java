/*
 * On any dialog button, finishes the settings activity unless developer mode is on. In developer
 * mode the activity stays open after the click.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

public class ExitIfUnlicensedDialogListener implements DialogInterface.OnClickListener {
    public final SecureWifiSettings settings;

    public ExitIfUnlicensedDialogListener(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!settings.preferences.isDeveloperMode()) {
            settings.finish();
        }
    }
}
