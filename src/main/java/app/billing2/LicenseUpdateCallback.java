/*
 * Reconciles one local License with the purchases returned by a billing query, then wakes the
 * thread waiting on a shared lock. When result.a is 0, an empty purchase list cancels the license
 * unless it is expired or already in CANCELLED_LICENSES. Otherwise the first purchase whose first
 * item id equals license.serviceId is processed: it is acknowledged if needed, its expiration and
 * cancellation are copied onto the license, in-app items are consumed, and the license is saved.
 * The outcome goes back through results[0], and new Purchase records go into the caller's list.
 */
package app.billing2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;

import com.velledex.agent.messaging.model.Purchase;

import app.license.License;
import app.billing.fetch.BillingResponseResult;
import app.billing.fetch.LicenseManager;
import app.billing.model.BillingResultListener;
import app.prefs.PrefKey;

import f.a.a.a.c0;
import f.a.a.a.s;
import f.a.a.a.y;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class LicenseUpdateCallback implements f.a.a.a.i_2 {
    public final GooglePlayBillingProvider provider;
    public final License license;
    /**
     * A one-element array shared with the creator so the outcome can be read after notify; it is
     * written only when result.a is 0.
     */
    public final Boolean[] results;
    /**
     * A caller-owned list that gets a Purchase each time a changed expiration is taken over for a
     * license the provider has not cancelled.
     */
    public final List purchases;
    public final Object lock;

    @Override
    public final void a(BillingResult result, List purchases) {
        GooglePlayBillingProvider provider = this.provider;
        License license = this.license;
        Boolean[] results = this.results;
        List purchases2 = this.purchases;
        Object lock = this.lock;
        if (result.a == 0) {
            GooglePlayBillingProvider.LOGGER.info("Update local license {} with provider response OK", license.serviceId);
            GooglePlayBillingProvider.LOGGER.warn("updateLocalWithQueryResults: resultCode:{}, purchases: {}", (Object) Integer.valueOf(result.a), (Object) Integer.valueOf(purchases.size()));
            // Stays true when the list is empty or no purchase matches serviceId, and in those
            // cases the database is not touched.
            boolean updated = true;
            if (purchases.size() == 0) {
                if (!license.isExpired() && !provider.preferences.getStringSet(PrefKey.CANCELLED_LICENSES).contains(license.licenseId)) {
                    GooglePlayBillingProvider.LOGGER.warn("updateLocalLicenseWithProvider() no purchases found, unsubscribe");
                    LicenseManager.logger.warn("Cancelling license: {}", (Object) license.licenseId);
                    license.cancelledDate = System.currentTimeMillis();
                    provider.unsubscribeProduct(license, null, true);
                }
            } else {
                GooglePlayBillingProvider.LOGGER.warn("GooglePlayBillingProvider: purchases :{}", (Object) Integer.valueOf(purchases.size()));
                Iterator it = purchases.iterator();
                while (it.hasNext()) {
                    com.android.billingclient.api.Purchase purchase = (com.android.billingclient.api.Purchase) it.next();
                    // Only the first matching purchase is handled, because every path through this
                    // block ends in a break.
                    if (license.serviceId.equals(purchase.b().get(0))) {
                        if (!purchase.c()) {
                            // Attempt 0 starts the acknowledge sequence, and PurchaseRetryTask
                            // repeats it with the attempt raised by one.
                            provider.acknowledgePurchase(purchase, 0);
                        }
                        int cancelled = 0;
                        int consume = 0;
                        // inapp marks the item for consumption and subs is checked for
                        // auto-renewal. Any other type sets updated to false and leaves the loop
                        // before updateLicenseInDb.
                        if ("inapp".equals(provider.getProductType(license))) {
                            consume = 1;
                        } else if (!"subs".equals(provider.getProductType(license))) {
                            GooglePlayBillingProvider.LOGGER.error("updateLocalLicenseWithProvider() No known item type found");
                            updated = false;
                            break;
                        } else if (!purchase.c.optBoolean("autoRenewing")) {
                            GooglePlayBillingProvider.LOGGER.warn("!isAutoRenewing: {}", purchase.b().get(0));
                            cancelled = 1;
                        }
                        // Only take over the provider's expiration when it differs by a second or more
                        boolean expired = true;
                        // For example, a local expiration of 1,000,000 ms against a provider value
                        // of 1,000,500 differs by 500 and is kept, while 1,002,000 differs by
                        // 2,000 and replaces it.
                        if (Math.abs(license.expirationDate - provider.getPurchaseExpiration(purchase, license)) < 1000) {
                            expired = false;
                        }
                        if (expired) {
                            license.setExpirationDate(provider.getPurchaseExpiration(purchase, license), true);
                            if (cancelled == 0) {
                                purchases2.add(new Purchase(license.licenseType, provider.context.getPackageName(), license.productId, license.licenseId, purchase.a(), -1, null, null, new Date(purchase.c.optLong("purchaseTime")), new Date(license.expirationDate)));
                            }
                        }
                        // The CANCELLED_LICENSES check keeps a license that is already recorded as
                        // cancelled from being unsubscribed again.
                        if (cancelled != 0 && !provider.preferences.getStringSet(PrefKey.CANCELLED_LICENSES).contains(license.licenseId)) {
                            GooglePlayBillingProvider.LOGGER.warn("providerCancelled: {}", (Object) license.serviceId);
                            LicenseManager.logger.warn("Cancelling license: {}", (Object) license.licenseId);
                            license.cancelledDate = System.currentTimeMillis();
                            provider.unsubscribeProduct(license, null, true);
                        }
                        // A license that is active and not cancelled becomes unavailable for
                        // purchase. An expired or cancelled one becomes available again and has
                        // its expiration stored according to its level.
                        if (!license.isExpired() && cancelled == 0) {
                            license.availableForPurchase = false;
                        } else {
                            int i = license.level;
                            // Levels 200 and 300 write the subscription key, level 100 writes the
                            // single key, and any other level stores nothing.
                            if (i == 200 || i == 300) {
                                provider.preferences.setLong(PrefKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED, license.expirationDate);
                            } else if (i == 100) {
                                provider.preferences.setLong(PrefKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED, license.expirationDate);
                            }
                            license.availableForPurchase = true;
                            if (consume != 0) {
                                // If billing is not initialized, the purchase listener (when set)
                                // gets BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE and nothing is
                                // consumed.
                                if (!provider.isGoogleBillingInitialized2()) {
                                    GooglePlayBillingProvider.LOGGER.warn("consume() GoogleBilling not initialized");
                                    BillingResultListener listener = provider.purchaseListener;
                                    if (listener != null) {
                                        listener.onLicensesResolved(BillingResponseResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                                    }
                                } else {
                                    String token = purchase.a();
                                    String itemId = purchase.b().get(0);
                                    if (token != null && !token.equals("")) {
                                        GooglePlayBillingProvider.LOGGER.debug("consume() async started");
                                        ConsumeParams params = new ConsumeParams();
                                        params.a = token;
                                        BillingClient billingClient = provider.billingClient;
                                        ConsumeCallback callback = new ConsumeCallback(itemId);
                                        // The cast requires billingClient to be a
                                        // BillingClientImpl, and any other implementation throws
                                        // ClassCastException here.
                                        BillingClientImpl clientImpl = (BillingClientImpl) billingClient;
                                        // When clientImpl.a() is false, or when g(...) returns
                                        // null, ConsumeCallback is called at once with s.l or
                                        // clientImpl.f().
                                        if (!clientImpl.a()) {
                                            callback.consumeResult(s.l, params.a);
                                        } else if (clientImpl.g(new y(clientImpl, params, callback), 30000L, new c0(callback, params), clientImpl.d()) == null) {
                                            callback.consumeResult(clientImpl.f(), params.a);
                                        }
                                    } else {
                                        GooglePlayBillingProvider.LOGGER.error("consume() null or empty token");
                                    }
                                }
                            }
                        }
                        // Overwrites updated with the save result, so results[0] reports whether
                        // the database write succeeded.
                        updated = provider.updateLicenseInDb(license);
                        break;
                    }
                }
            }
            results[0] = updated;
        } else {
            GooglePlayBillingProvider.LOGGER.error("Update local license: {} failed to query provider with code: {}", (Object) license.serviceId, (Object) Integer.valueOf(result.a));
        }
        // Wake up the thread waiting for the query result
        synchronized (lock) {
            GooglePlayBillingProvider.LOGGER.warn("onQueryPurchasesResponse notify");
            // Reached after both branches, so a waiter is released even when the query failed and
            // results[0] still holds whatever the creator put there.
            lock.notify();
        }
    }

    public LicenseUpdateCallback(GooglePlayBillingProvider provider, License license, Boolean[] results, List purchases, Object lock) {
        this.provider = provider;
        this.license = license;
        this.results = results;
        this.purchases = purchases;
        this.lock = lock;
    }
}
