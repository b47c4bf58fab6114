/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.BillingResult;

/** The results that the client reports. */
public final class s {
    public static final BillingResult b = new BillingResult(-2, "Client does not support acknowledging purchases.");
    public static final BillingResult c = new BillingResult(3, "Billing service unavailable on device.");
    public static final BillingResult d = new BillingResult(5, "Client is already in the process of connecting to billing service.");
    public static final BillingResult g = new BillingResult(-2, "Client does not support extra params.");
    public static final BillingResult h = new BillingResult(-2, "Client does not support offer id tokens.");
    public static final BillingResult i = new BillingResult(5, "Invalid purchase token.");
    public static final BillingResult j = new BillingResult(6, "An internal error occurred.");
    public static final BillingResult k = new BillingResult(0, "");
    public static final BillingResult l = new BillingResult(-1, "Service connection is disconnected.");
    public static final BillingResult m = new BillingResult(-3, "Timeout communicating with service.");
    public static final BillingResult n = new BillingResult(-2, "Client does not support subscriptions.");
    public static final BillingResult o = new BillingResult(-2, "Client does not support multi-item purchases.");

    private s() {
    }

    /** The result that the service's answer carries. */
    public static BillingResult of(Bundle answer) {
        return new BillingResult(f.e.a.d.i.h.a.a(answer, "BillingClient"), f.e.a.d.i.h.a.d(answer, "BillingClient"));
    }
}
