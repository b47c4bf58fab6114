/*
 * Receives the answer to a purchase acknowledgement. When billingResult.a is 0 it logs the
 * purchase's first SKU; otherwise it logs the failure and queues a PurchaseRetryTask on
 * TaskScheduler for the same provider, purchase and retry count.
 */
package app.billing2;

import app.prefs.TaskScheduler;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Objects;

public final class AcknowledgeCallback implements AcknowledgePurchaseResponseListener {
    public final GooglePlayBillingProvider provider;
    public final Purchase purchase;
    /**
     * Passed to PurchaseRetryTask as received, and used to size the wait before that retry.
     */
    public final int retryCount;
    
    public AcknowledgeCallback(final GooglePlayBillingProvider provider, final Purchase purchase, final int retryCount) {
        this.provider = provider;
        this.purchase = purchase;
        this.retryCount = retryCount;
    }
    
    @Override
    public final void acknowledge(final BillingResult billingResult) {
        final GooglePlayBillingProvider provider = this.provider;
        final Purchase purchase = this.purchase;
        final int retryCount = this.retryCount;
        // Throws NullPointerException for a null provider before any retry task is built with it.
        Objects.requireNonNull(provider);
        // Any non-zero value schedules a retry; for example, retryCount 2 gives (2 + 1) * 10000 =
        // 30000 as the second argument to scheduleTask.
        if (billingResult.a == 0) {
            GooglePlayBillingProvider.LOGGER.warn("Purchase acknowledged: {}", purchase.getSkus().get(0));
        }
        else {
            // Retry later, waiting longer after each failed attempt
            TaskScheduler.INSTANCE.scheduleTask(new PurchaseRetryTask(provider, purchase, retryCount), (retryCount + 1) * 10000L, 0L);
            GooglePlayBillingProvider.LOGGER.error("failed to acknowledge purchase: {} message {}", billingResult.a, billingResult.b);
        }
    }
}
