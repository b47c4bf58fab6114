/*
 * Any dialog button closes the settings activity through finish(), except when preferences report
 * developer mode, in which case the screen stays.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

public class ExitIfUnlicensedListener implements DialogInterface.OnClickListener {
    public final SecureWifiSettings settings;

    public ExitIfUnlicensedListener(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!settings.preferences.isDeveloperMode()) {
            settings.finish();
        }
    }
}
