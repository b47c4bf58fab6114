/*
 * Records the purchase-cancelled analytics event when the dialog is cancelled, for example by a
 * back press or an outside tap, using the same text as the cancel button.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

import app.license.License;

public class PurchaseCancelListener implements DialogInterface.OnCancelListener {
    public final SecureWifiSettings settings;
    public final License purchase;

    public PurchaseCancelListener(SecureWifiSettings settings, License purchase) {
        this.settings = settings;
        this.purchase = purchase;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // No dismiss call is needed here, because cancelling has already closed the dialog.
        settings.analytics.onLicenseUpdated("SecureWifiSettings",
                new StringBuilder("9 - SMF, user cancelled purchase of ")
                        .append(purchase.licenseId)
                        .append( "-")
                        .append(settings.purchaseSource)
                        .toString(), (String) null, -1L);
    }
}
