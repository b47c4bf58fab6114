/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/** Receives the store's purchases-updated broadcasts and hands them to the listener. */
public final class u extends BroadcastReceiver {
    public final PurchasesUpdatedListener a;
    /** Whether the receiver is registered. */
    public boolean b;
    public final v c;

    public u(v owner, PurchasesUpdatedListener listener) {
        this.c = owner;
        this.a = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        List<Purchase> purchases = new ArrayList<>();
        ArrayList<String> data = extras == null ? null : extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = extras == null ? null : extras.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; data != null && i < data.size(); i++) {
            try {
                purchases.add(new Purchase(data.get(i), signatures != null && i < signatures.size() ? signatures.get(i) : ""));
            } catch (Exception e) {
                f.e.a.d.i.h.a.f("BillingClient", "Got an exception trying to decode the purchase: " + e);
            }
        }
        a.K(s.of(extras), purchases);
    }
}
