/*
 * Cancel button handler for a purchase dialog. It records an analytics event that names the
 * license and the purchase source, then closes the dialog.
 */
package app.wifisecurity.dialog;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

import app.license.License;

public class PurchaseCancelAlertListener implements View.OnClickListener {
    public final SecureWifiSettings settings;
    public final License purchase;
    public final AlertDialog dialog;

    public PurchaseCancelAlertListener(SecureWifiSettings settings, License purchase, AlertDialog dialog) {
        this.settings = settings;
        this.purchase = purchase;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The event text ends with licenseId, a dash and purchaseSource, so id "A" with source "B"
        // gives "...purchase of A-B". The label is null and the value is -1.
        settings.analytics.onLicenseUpdated("SecureWifiSettings", new StringBuilder("9 - SMF, user cancelled purchase of ")
                .append(purchase.licenseId)
                .append("-")
                .append(settings.purchaseSource)
                .toString(), (String) null, -1L);
        dialog.dismiss();
    }
}
