/*
 * Confirm button handler that passes the chosen license and its dialog to
 * settings.purchaseLicense; this class never dismisses the dialog itself.
 */
package app.wifisecurity.dialog;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

import app.license.License;

public class PurchaseConfirmListener implements View.OnClickListener {
    public final SecureWifiSettings settings;
    public final License purchase;
    public final AlertDialog dialog;

    public PurchaseConfirmListener(SecureWifiSettings settings, License purchase, AlertDialog dialog) {
        this.settings = settings;
        this.purchase = purchase;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        settings.purchaseLicense(purchase, dialog);
    }
}
