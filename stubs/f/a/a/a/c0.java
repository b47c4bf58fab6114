/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

/** Tells the listener that consuming timed out. */
public final class c0 implements Runnable {
    public final ConsumeResponseListener a;
    public final ConsumeParams b;

    public c0(ConsumeResponseListener listener, ConsumeParams params) {
        this.a = listener;
        this.b = params;
    }

    @Override
    public void run() {
        a.consumeResult(s.m, b.a);
    }
}
