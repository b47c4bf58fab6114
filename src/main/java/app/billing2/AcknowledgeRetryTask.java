/*
 * Second step of an acknowledgement retry, calling acknowledgePurchase again with the same
 * purchase and retryCount plus one.
 */
package app.billing2;

public class AcknowledgeRetryTask implements Runnable {
    public final AcknowledgeRetry retry;

    public AcknowledgeRetryTask(AcknowledgeRetry acknowledgeRetry) {
        retry = acknowledgeRetry;
    }
    @Override
    public void run() {
        retry.provider.acknowledgePurchase(retry.purchase, retry.retryCount + 1);
    }
}
