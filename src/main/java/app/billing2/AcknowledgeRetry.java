/*
 * Runs once a billing service connection is ready and schedules another acknowledgement attempt,
 * after which AcknowledgeRetryTask calls acknowledgePurchase with retryCount plus one.
 */
package app.billing2;

import com.android.billingclient.api.Purchase;

import app.prefs.TaskScheduler;


public class AcknowledgeRetry implements Runnable {
    public final GooglePlayBillingProvider provider;
    public final Purchase purchase;
    public final int retryCount;

    public AcknowledgeRetry(GooglePlayBillingProvider provider, Purchase purchase, int retryCount) {
        this.provider = provider;
        this.purchase = purchase;
        this.retryCount = retryCount;
    }
    @Override
    public void run() {
        GooglePlayBillingProvider.LOGGER.warn("acknowledgePurchase: retry after service connection");
        // The backoff grows linearly: retryCount 0 waits 10000 ms, and retryCount 2 waits 30000
        // ms.
        TaskScheduler.INSTANCE.scheduleTask(new AcknowledgeRetryTask(this), 10000L * (long)(retryCount + 1), 0L);

    }
}
