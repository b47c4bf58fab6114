/*
 * A Runnable that repeats the acknowledgement of one purchase with the attempt count raised by
 * one.
 */
package app.billing2;

import com.android.billingclient.api.Purchase;

public class PurchaseRetryTask implements Runnable {
    public final GooglePlayBillingProvider provider;
    public final Purchase purchase;
    public final int attempt;

    @Override
    public void run() {
        // An attempt of 2 here calls acknowledgePurchase with 3.
        this.provider.acknowledgePurchase(this.purchase, this.attempt + 1);
    }

    public PurchaseRetryTask(GooglePlayBillingProvider provider, Purchase purchase, int attempt) {
        this.provider = provider;
        this.purchase = purchase;
        this.attempt = attempt;
    }
}
