/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/** A purchases-query listener under its short name. */
public interface i_2 extends PurchasesResponseListener {
    void a(BillingResult result, List purchases);

    @Override
    default void onQueryPurchasesResponse(BillingResult result, List purchases) {
        a(result, purchases);
    }
}
