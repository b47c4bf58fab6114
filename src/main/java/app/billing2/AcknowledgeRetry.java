package app.billing2;

import app.prefs.TaskScheduler;

import f.a.a.a.h_2;

public class AcknowledgeRetry implements Runnable {
    public final GooglePlayBillingProvider provider;
    public final h_2 purchase;
    public final int retryCount;

    public AcknowledgeRetry(GooglePlayBillingProvider provider, h_2 purchase, int retryCount) {
        this.provider = provider;
        this.purchase = purchase;
        this.retryCount = retryCount;
    }
    @Override
    public void run() {
        GooglePlayBillingProvider.LOGGER.warn("acknowledgePurchase: retry after service connection");
        TaskScheduler.INSTANCE.scheduleTask(new AcknowledgeRetryTask(this), 10000L * (long)(retryCount + 1), 0L);

    }
}
