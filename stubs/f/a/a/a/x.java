/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;

import android.os.Bundle;

import java.util.concurrent.Callable;

/** Acknowledges a purchase with the service. */
public final class x implements Callable<Void> {
    public final BillingClientImpl a;
    public final AcknowledgePurchaseParams b;
    public final AcknowledgePurchaseResponseListener c;

    public x(BillingClientImpl client, AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        this.a = client;
        this.b = params;
        this.c = listener;
    }

    @Override
    public Void call() {
        BillingResult result;
        try {
            result = s.of(a.f_4.acknowledgePurchase(9, a.e.getPackageName(), b.a, new Bundle()));
        } catch (Exception e) {
            f.e.a.d.i.h.a.f("BillingClient", "Error acknowledge purchase; ex: " + e);
            result = s.l;
        }
        BillingResult answer = result;
        a.c.post(() -> c.acknowledge(answer));
        return null;
    }
}
