/*
 * Clears the settings screen's purchaseInProgress flag whenever the dialog goes away, whether
 * through a button, a cancel or a dismiss from code.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

public class ClearPurchasingOnDismissListener implements DialogInterface.OnDismissListener {
    public final SecureWifiSettings settings;

    public ClearPurchasingOnDismissListener(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        settings.purchaseInProgress.set(false);
    }
}
