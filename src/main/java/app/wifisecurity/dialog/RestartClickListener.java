package app.wifisecurity.dialog;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

/**
 * "Retry" after the licenses could not be loaded: closes the dialog and loads them again.
 */
public class RestartClickListener implements View.OnClickListener {
    public final SecureWifiSettings settings;
    public final AlertDialog dialog;

    public RestartClickListener(SecureWifiSettings settings, AlertDialog dialog) {
        this.settings = settings;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Set before refreshLicenses so that the reload sees it.
        settings.forceServerReload = true;
        settings.refreshLicenses();
    }
}
