/*
 * Stand-in for the Play billing client library (com.android.billingclient): only the members that the
 * app calls, under the names it calls them. There is no Play Store under the host, so the client never
 * connects and every query answers unpaid; a test may bind its own IInAppBillingService.
 */
package com.android.billingclient.api;

public class BillingResult {
    /** The response code: 0 OK, 1 user cancelled, 3 billing unavailable, -1 service disconnected, ... */
    public int a;
    /** The debug message. */
    public String b;

    public BillingResult() {
    }

    public BillingResult(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.b = debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + a + ", Debug Message: " + b;
    }
}
