package app.wifisecurity.dialog;

import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

/**
 * "Exit" after the licenses could not be loaded: leaves the screen unless a valid license is
 * known.
 */
public class FinishIfNotSubscribedClickListener implements View.OnClickListener {
    public final SecureWifiSettings settings;

    public FinishIfNotSubscribedClickListener(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        // null is tested first so isExpired is never called on a missing license. Only a present,
        // unexpired license keeps the screen open.
        if (settings.productLicense == null || settings.productLicense.isExpired()) {
            settings.finish();
        }
    }
}
