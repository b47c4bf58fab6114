/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

/** Asks the service for the buy intent of one SKU, with extra params. */
public final class g0 implements Callable<Bundle> {
    public final BillingClientImpl a;
    public final int b;
    public final SkuDetails c;
    public final String d;
    public final BillingFlowParams e;
    public final Bundle f;

    public g0(BillingClientImpl client, int apiVersion, SkuDetails sku, String type, BillingFlowParams params, Bundle extras) {
        this.a = client;
        this.b = apiVersion;
        this.c = sku;
        this.d = type;
        this.e = params;
        this.f = extras;
    }

    @Override
    public Bundle call() throws Exception {
        return a.f_4.getBuyIntentExtraParams(b, a.e.getPackageName(), c.getSku(), d, null, f);
    }
}
