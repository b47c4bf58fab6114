/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;

/** Tells the listener that acknowledging timed out. */
public final class w implements Runnable {
    public final AcknowledgePurchaseResponseListener a;

    public w(AcknowledgePurchaseResponseListener listener) {
        this.a = listener;
    }

    @Override
    public void run() {
        a.acknowledge(s.m);
    }
}
