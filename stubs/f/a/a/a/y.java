/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

import java.util.concurrent.Callable;

/** Consumes a purchase with the service. */
public final class y implements Callable<Void> {
    public final BillingClientImpl a;
    public final ConsumeParams b;
    public final ConsumeResponseListener c;

    public y(BillingClientImpl client, ConsumeParams params, ConsumeResponseListener listener) {
        this.a = client;
        this.b = params;
        this.c = listener;
    }

    @Override
    public Void call() {
        BillingResult result;
        try {
            result = new BillingResult(a.f_4.consumePurchase(3, a.e.getPackageName(), b.a), "");
        } catch (Exception e) {
            f.e.a.d.i.h.a.f("BillingClient", "Error consuming purchase; ex: " + e);
            result = s.l;
        }
        BillingResult answer = result;
        a.c.post(() -> c.consumeResult(answer, b.a));
        return null;
    }
}
