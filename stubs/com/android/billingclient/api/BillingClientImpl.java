/*
 * Stand-in for the Play billing client library (com.android.billingclient): only the members that the
 * app calls, under the names it calls them. There is no Play Store under the host, so the client never
 * connects and every query answers unpaid; a test may bind its own IInAppBillingService.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import f.a.a.a.r;
import f.a.a.a.s;
import f.a.a.a.v;

public class BillingClientImpl extends BillingClient {
    /** Connection state: 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public volatile int a_4;
    /** The library version sent to the service. */
    public final String b;
    /** The handler on which results are delivered. */
    public final Handler c = new Handler(Looper.getMainLooper());
    /** The receiver of purchase updates. */
    public final v d;
    public final Context e;
    /** The bound billing service. */
    public IInAppBillingService f_4;
    public r g;
    /** What the bound service supports: subscriptions, extra buy-intent params, acknowledge (API 9), offer tokens, API 15, multi-item, pending purchases. */
    public boolean h, j, k, m, n, o, p;
    public ExecutorService q;
    public final boolean pendingPurchasesEnabled;

    public BillingClientImpl(String version, boolean enablePendingPurchases, Context context, PurchasesUpdatedListener listener) {
        this.b = version != null ? version : "stand-in";
        this.pendingPurchasesEnabled = enablePendingPurchases;
        this.e = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.d = new v(this.e, listener);
    }

    public boolean isReady() {
        return a();
    }

    @Override
    public boolean a() {
        return a_4 == 2 && f_4 != null && g != null;
    }

    public Handler d() {
        return c;
    }

    /** Reports a failed call to the purchases-updated listener. */
    public void e(BillingResult result) {
        c.post(() -> d.b.a.K(result, null));
    }

    /** The result that matches the client's state. */
    public BillingResult f() {
        return a_4 == 0 || a_4 == 3 ? s.l : s.j;
    }

    /** Runs a call to the service in the background, cancelling it after the timeout; null when it can't run. */
    public <T> Future<T> g(Callable<T> call, long timeoutMs, Runnable onTimeout, Handler handler) {
        if (q == null) {
            q = Executors.newFixedThreadPool(2);
        }
        try {
            Future<T> future = q.submit(call);
            (handler != null ? handler : c).postDelayed(() -> {
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }, (long) (timeoutMs * 0.95));
            return future;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void b(String skuType, PurchasesResponseListener listener) {
        if (!a()) {
            listener.onQueryPurchasesResponse(s.l, new ArrayList<Purchase>());
            return;
        }
        g(() -> {
            Bundle answer = f_4.getPurchases(k ? 9 : 3, e.getPackageName(), skuType, null);
            BillingResult result = s.of(answer);
            List<Purchase> purchases = new ArrayList<>();
            ArrayList<String> data = answer == null ? null : answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = answer == null ? null : answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; data != null && i < data.size(); i++) {
                purchases.add(new Purchase(data.get(i), signatures != null && i < signatures.size() ? signatures.get(i) : ""));
            }
            c.post(() -> listener.onQueryPurchasesResponse(result, purchases));
            return null;
        }, 30000L, () -> listener.onQueryPurchasesResponse(s.m, new ArrayList<Purchase>()), c);
    }

    @Override
    public void c(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!a()) {
            listener.onSkuDetailsResponse(s.l, null);
            return;
        }
        g(() -> {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(params.b));
            Bundle answer = f_4.getSkuDetails(3, e.getPackageName(), params.a, query);
            BillingResult result = s.of(answer);
            List<SkuDetails> details = new ArrayList<>();
            ArrayList<String> list = answer == null ? null : answer.getStringArrayList("DETAILS_LIST");
            for (int i = 0; list != null && i < list.size(); i++) {
                details.add(new SkuDetails(list.get(i)));
            }
            c.post(() -> listener.onSkuDetailsResponse(result, result.a == 0 ? details : null));
            return null;
        }, 30000L, () -> listener.onSkuDetailsResponse(s.m, null), c);
    }
}
