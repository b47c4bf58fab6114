/*
 * Stand-in for the Play billing client library (com.android.billingclient): only the members that the
 * app calls, under the names it calls them. There is no Play Store under the host, so the client never
 * connects and every query answers unpaid; a test may bind its own IInAppBillingService.
 */
package com.android.billingclient.api;

public abstract class BillingClient {
    /** Whether the client is connected to the billing service. */
    public abstract boolean a();

    /** Queries the purchases of one SKU type ("inapp" or "subs"). */
    public abstract void b(String skuType, PurchasesResponseListener listener);

    /** Queries the details of the SKUs named in the params. */
    public abstract void c(SkuDetailsParams params, SkuDetailsResponseListener listener);
}
