/*
 * Logs the outcome of a consume request for the stored product id: an error carrying
 * billingResult.a when that value is non-zero, otherwise a success message, with no retry here.
 */
package app.billing2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

public final class ConsumeCallback implements ConsumeResponseListener {
    /**
     * Kept so the failure log can name the product.
     */
    public final String productId;
    
    public ConsumeCallback(final String productId) {
        this.productId = productId;
    }
    
    @Override
    public final void consumeResult(final BillingResult billingResult, final String purchaseToken) {
        final String productId = this.productId;
        if (billingResult.a != 0) {
            GooglePlayBillingProvider.LOGGER.error("consume() could not consume product {} responseCode: {} , try again later", productId, billingResult.a);
        }
        else {
            GooglePlayBillingProvider.LOGGER.warn("consume() consumption successful.");
        }
    }
}
