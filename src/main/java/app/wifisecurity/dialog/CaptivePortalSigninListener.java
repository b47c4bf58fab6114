/*
 * Closes the captive-portal dialog and starts a VIEW intent for a fixed plain-HTTP address, so a
 * browser or sign-in handler can open it.
 */
package app.wifisecurity.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

public class CaptivePortalSigninListener implements View.OnClickListener {
    public final SecureWifiSettings settings;

    public CaptivePortalSigninListener(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        settings.captivePortalDialog.dismiss();
        SecureWifiSettings.LOG.warn("launchCaptivePortalSigninDialog");
        // The dismiss call comes first, so the dialog is already gone when the other activity
        // starts.
        settings.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.gstatic.com/generate_204")));
    }
}
