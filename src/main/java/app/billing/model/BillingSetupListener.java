/*
 * Callback that receives the result once billing setup has finished.
 */
package app.billing.model;

import app.billing.fetch.BillingResponseResult;

public interface BillingSetupListener {
    void onBillingSetupFinished(BillingResponseResult billingResponseResult);
}
