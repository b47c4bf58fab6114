/*
 * Handles the purchase query made for a sync. For each non-expired licence it finds the purchases
 * whose first SKU equals the licence's serviceId and converts each into a PurchaseInfo. It
 * re-submits each one through provider.purchaseProduct and, on a non-empty result, updates the
 * licence in the database. results[0] starts as whether billingResult.a was 0 and is ANDed with
 * each database update, and lock is notified at the end.
 */
package app.billing2;

import app.license.License;
import app.main.client.billing.mmc.PurchaseInfo;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public final class PurchaseSyncListener implements PurchasesResponseListener {

    public final Object lock;
    /**
     * One-element array shared with whoever built the listener, used as an out-parameter for the
     * sync outcome.
     */
    public final boolean[] results;
    /**
     * Licences to check, read as a raw list of License.
     */
    public final List purchases;
    public final GooglePlayBillingProvider provider;

    public PurchaseSyncListener (final GooglePlayBillingProvider provider, final List purchases, boolean[] results, final Object lock) {
        this.provider = provider;
        this.purchases = purchases;
        this.results = results;
        this.lock = lock;
    }

    @Override
    public final void onQueryPurchasesResponse(final BillingResult billingResult, final List list) {
        Objects.requireNonNull(provider);
        // synced once the store has answered, unless a licence update below fails
        results[0] = billingResult.a == 0;
        // Runs even when the query failed, and results[0] then stays false whatever happens below.
        for (final License license : (List<License>) purchases) {
            if (license.isExpired()) {
                continue;
            }
            else {
                final String serviceId = license.serviceId;
                // Several purchases can match one serviceId, and each is handled on its own.
                for (final Purchase purchase : (List<Purchase>) list) {
                    if (!purchase.getSkus().get(0).equals(serviceId)) {
                        continue;
                    }
                    GooglePlayBillingProvider.LOGGER.error("sync purchases received unknown Sku: {}", purchase.getSkus().get(0));
                    GooglePlayBillingProvider.LOGGER.debug("sync() license: " + serviceId + " was not purchased at the mmc, retrying...");
                    final String productType = provider.getProductType(license);
                    PurchaseInfo purchaseMessage = null;
                    try {
                        // A JSONException from the conversion skips only this purchase and leaves
                        // results[0] unchanged.
                        purchaseMessage = new PurchaseInfo(productType, purchase.a, purchase.b);
                    }
                    catch (final JSONException e) {
                        GooglePlayBillingProvider.LOGGER.error("sync() error converting purchase", e);
                        continue;
                    }
                    final List<License> purchased = provider.purchaseProduct(purchaseMessage, license);
                    // A null or empty result counts as failure and is only logged; results[0] is
                    // not touched then.
                    if (purchased != null && purchased.size() > 0) {
                        GooglePlayBillingProvider.LOGGER.debug(new StringBuilder("sync() ").append(license.licenseId).append(" was purchased successfully, updating sqlite db.").toString());
                        final boolean[] results = this.results;
                        final int index = 0;
                        // The result is ANDed in, so one failed update keeps results[0] false.
                        results[index] &= provider.updateLicenseInDb(license);
                        // Reads the same array as the local results. Starting from true, updates
                        // returning true and then false leave true after the first and false after
                        // the second.
                        if (this.results[index]) {
                            GooglePlayBillingProvider.LOGGER.debug("sync() sqlite update was successful.");
                        }
                        else {
                            GooglePlayBillingProvider.LOGGER.error("sync() error updating {} in the sqlite db", license.licenseId);
                        }
                    }
                    else {
                        GooglePlayBillingProvider.LOGGER.error("sync() failed to purchase or verify {}", license.licenseId);
                    }
                }
            }
        }
        // Notifies only after every licence is processed, so a waiter sees the final results[0].
        synchronized (lock) {
            GooglePlayBillingProvider.LOGGER.warn("onQueryPurchasesResponse notify");
            lock.notify();
        }
    }
}
