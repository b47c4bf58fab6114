/*
 * Stand-in for the Play billing client library (com.android.billingclient): only the members that the
 * app calls, under the names it calls them. There is no Play Store under the host, so the client never
 * connects and every query answers unpaid; a test may bind its own IInAppBillingService.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    /** Whether the flow carries extra params. */
    public boolean a;
    /** The obfuscated account id. */
    public String b;
    /** The old SKU's purchase token. */
    public String c;
    /** The obfuscated profile id. */
    public String d;
    /** The proration mode. */
    public int e;
    /** The SKUs to buy. */
    public java.util.ArrayList<SkuDetails> f;
    /** Whether the purchase is made in VR. */
    public boolean g;
}
