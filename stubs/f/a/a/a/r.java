/* Stand-in for the billing client library's internal classes, under the names the app calls (see com.android.billingclient.api). */
package f.a.a.a;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.vending.billing.IInAppBillingService;

/** The connection to the billing service; tells the setup listener once. */
public final class r implements ServiceConnection {
    public final Object a_4 = new Object();
    /** Whether the connection was ended. */
    public boolean b;
    public BillingClientStateListener c_3;
    public final BillingClientImpl client;

    public r(BillingClientImpl client, BillingClientStateListener listener) {
        this.client = client;
        this.c_3 = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        IInterface service = binder == null ? null : binder.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
        BillingResult result;
        if (service instanceof IInAppBillingService) {
            client.f_4 = (IInAppBillingService) service;
            client.h = client.j = client.k = client.m = client.n = client.o = true;
            client.p = client.pendingPurchasesEnabled;
            client.a_4 = 2;
            result = s.k;
        } else {
            client.a_4 = 0;
            result = s.c;
        }
        client.c.post(() -> {
            synchronized (a_4) {
                if (!b && c_3 != null) {
                    c_3.a(result);
                }
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.f_4 = null;
        client.a_4 = 0;
    }
}
