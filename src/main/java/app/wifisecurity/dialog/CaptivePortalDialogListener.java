/*
 * Button handler that closes the captive-portal dialog, logs the current process id, then asks the
 * settings screen to check for a captive portal again.
 */
package app.wifisecurity.dialog;

import android.os.Process;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

public class CaptivePortalDialogListener implements View.OnClickListener {
    public final SecureWifiSettings settings;

    public CaptivePortalDialogListener(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        settings.captivePortalDialog.dismiss();
        SecureWifiSettings.LOG.debug(new StringBuilder("onResume - launchCaptivePortalDialog (")
                .append(Process.myPid())
                .append(")")
                .toString());
        // Every click passes true, and the check starts only after the dialog has been dismissed.
        settings.checkCaptivePortal(true);
    }
}
