/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import android.content.Context;

import com.android.billingclient.api.PurchasesUpdatedListener;

/** Holds the purchases-updated receiver and its context. */
public final class v {
    public final Context a_4;
    public final u b;

    public v(Context context, PurchasesUpdatedListener listener) {
        this.a_4 = context;
        this.b = new u(this, listener);
    }

    /** Unregisters the receiver. */
    public void a() {
        if (b.b) {
            a_4.unregisterReceiver(b);
            b.b = false;
        }
    }
}
