package app.billing2;

import java.util.List;

/**
 * Handles the result of a subscription query. Only a successful response is passed on to
 * onPurchasesUpdated2, and a failure is just logged.
 */
public final class SubscriptionQueryCallback implements f.a.a.a.i_2 {
    public final GooglePlayBillingProvider provider;

    @Override
    public final void a(f.a.a.a.f_2 result, List purchases) {
        GooglePlayBillingProvider provider = this.provider;
        if (result.a == 0) {
            GooglePlayBillingProvider.LOGGER.warn("queryPurchases() Querying subscriptions res: {}", (Object) Integer.valueOf(purchases.size()));
            provider.onPurchasesUpdated2(result, purchases);
            return;
        }
        GooglePlayBillingProvider.LOGGER.error("queryPurchases() !ok: {}", (Object) Integer.valueOf(result.a));
    }

    public SubscriptionQueryCallback(GooglePlayBillingProvider provider) {
        this.provider = provider;
    }
}
