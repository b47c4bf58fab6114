package app.billing2;

/**
 * Runs the next attempt to acknowledge a purchase, passing the attempt count increased by one so
 * the retry attempts can be counted.
 */
public class PurchaseRetryTask implements Runnable {
    public final GooglePlayBillingProvider provider;
    public final f.a.a.a.h_2 purchase;
    public final int attempt;

    @Override
    public void run() {
        this.provider.acknowledgePurchase(this.purchase, this.attempt + 1);
    }

    public PurchaseRetryTask(GooglePlayBillingProvider provider, f.a.a.a.h_2 purchase, int attempt) {
        this.provider = provider;
        this.purchase = purchase;
        this.attempt = attempt;
    }
}
