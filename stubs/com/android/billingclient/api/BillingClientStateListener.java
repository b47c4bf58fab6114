/*
 * Stand-in for the Play billing client library (com.android.billingclient): only the members that the
 * app calls, under the names it calls them. There is no Play Store under the host, so the client never
 * connects and every query answers unpaid; a test may bind its own IInAppBillingService.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    /** Billing setup finished with this result. */
    void a(BillingResult result);
}
