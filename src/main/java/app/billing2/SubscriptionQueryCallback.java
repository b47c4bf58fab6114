package app.billing2;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Handles the result of a subscription query. Only a successful response is passed on to
 * the purchases-updated callback, and a failure is just logged.
 */
public final class SubscriptionQueryCallback implements f.a.a.a.i_2 {
    public final GooglePlayBillingProvider provider;

    @Override
    public final void a(BillingResult result, List purchases) {
        GooglePlayBillingProvider provider = this.provider;
        if (result.a == 0) {
            GooglePlayBillingProvider.LOGGER.warn("queryPurchases() Querying subscriptions res: {}", (Object) Integer.valueOf(purchases.size()));
            provider.K(result, purchases);
            return;
        }
        GooglePlayBillingProvider.LOGGER.error("queryPurchases() !ok: {}", (Object) Integer.valueOf(result.a));
    }

    public SubscriptionQueryCallback(GooglePlayBillingProvider provider) {
        this.provider = provider;
    }
}
