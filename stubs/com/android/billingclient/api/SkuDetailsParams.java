/*
 * Stand-in for the Play billing client library (com.android.billingclient): only the members that the
 * app calls, under the names it calls them. There is no Play Store under the host, so the client never
 * connects and every query answers unpaid; a test may bind its own IInAppBillingService.
 */
package com.android.billingclient.api;

public class SkuDetailsParams {
    /** The SKU type. */
    public String a;
    /** The SKUs. */
    public java.util.List<String> b;

    @Override
    public String toString() {
        return "SkuDetailsParams{type=" + a + ", skus=" + b + "}";
    }
}
