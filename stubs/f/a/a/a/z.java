/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

/** Asks the service for the buy intent of one SKU. */
public final class z implements Callable<Bundle> {
    public final BillingClientImpl a;
    public final SkuDetails b;
    public final String c;

    public z(BillingClientImpl client, SkuDetails sku, String type) {
        this.a = client;
        this.b = sku;
        this.c = type;
    }

    @Override
    public Bundle call() throws Exception {
        return a.f_4.getBuyIntent(3, a.e.getPackageName(), b.getSku(), c, null);
    }
}
