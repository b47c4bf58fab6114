/*
 * When the SKU details query answers, launches the purchase flow for the first returned SkuDetails
 * from the stored Activity. It fills a BillingFlowParams with defaults and then, inside the
 * labeled launch block, checks the billing client's state and flags and builds the extras Bundle.
 * It then asks billingClient.g for a buy-intent Bundle, waits up to 5000 ms for it and starts
 * ProxyBillingActivity with the returned PendingIntent. Each failing step passes a preset result
 * to billingClient.e and breaks out of the block. A failed or empty query reports ITEM_UNAVAILABLE
 * to the listener, a missing activity reports BILLING_UNAVAILABLE, and every normal exit then
 * notifies lock.
 */
package app.billing2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.license.License;
import app.billing.fetch.BillingResponseResult;
import app.billing.model.BillingResultListener;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import f.a.a.a.g0;
import f.a.a.a.s;
import f.a.a.a.z;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseFlowListener implements SkuDetailsResponseListener {

    public final GooglePlayBillingProvider provider;
    /**
     * May be null; then no flow is started and the listener, if set, is told BILLING_UNAVAILABLE.
     */
    public final Activity activity;
    public final BillingResultListener listener;
    public final License product;
    /**
     * Used only to name the first entry of its b list in the failure log.
     */
    public final SkuDetailsParams response;
    /**
     * Monitor the caller waits on; it is notified once per response, after the result has been
     * handled.
     */
    public final Object lock;
    
    public PurchaseFlowListener(final GooglePlayBillingProvider provider, final Activity activity, final BillingResultListener result, final License product, final SkuDetailsParams response, final Object lock) {
        this.provider = provider;
        this.activity = activity;
        this.listener = result;
        this.product = product;
        this.response = response;
        this.lock = lock;
    }

    @Override
    public final void onSkuDetailsResponse(final BillingResult billingResult, final List list) {
        Objects.requireNonNull(provider);
        final int responseCode = billingResult.a;
        GooglePlayBillingProvider.LOGGER.warn(
                "GooglePlayBillingProvider.onSkuDetailsResponse() responseCode: {}, skuDetailsList null: {}",
                responseCode,
                list == null
        );
        // Success needs a zero responseCode and at least one entry. Only the first entry is
        // purchased, and any further entries are ignored.
        if (responseCode == 0 && list != null && list.size() > 0) {
            final Activity activity = this.activity;
            // With no activity nothing is launched; a null listener is skipped, and lock is still
            // notified at the end.
            if (activity == null) {
                if (this.listener != null) {
                    this.listener.onLicensesResolved(
                            BillingResponseResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            null
                    );
                }
            } else {
                // The flow is built around a single-element list holding the first returned
                // SkuDetails.
                final SkuDetails skuDetails = (SkuDetails) list.get(0);
                final ArrayList<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
                skuDetailsList.add(skuDetails);
                if (skuDetailsList.isEmpty()) {
                    throw new IllegalArgumentException("SkuDetails must be provided.");
                }
                // A null first element throws IllegalArgumentException, which leaves the method
                // before lock is notified.
                for (SkuDetails details : skuDetailsList) {
                    if (details == null) {
                        throw new IllegalArgumentException("SKU cannot be null.");
                    }
                }
                // Only lists of two or more entries are checked for matching getType() and c(). A
                // play_pass_subs type on either side of a comparison exempts that pair.
                if (skuDetailsList.size() > 1) {
                    final SkuDetails firstDetails = skuDetailsList.get(0);
                    final String type = firstDetails.getType();
                    for (final SkuDetails details : skuDetailsList) {
                        if (!type.equals("play_pass_subs") && !details.getType().equals("play_pass_subs") && !type.equals(details.getType())) {
                            throw new IllegalArgumentException("SKUs should have the same type.");
                        }
                    }
                    final String packageName = firstDetails.c();
                    for (final SkuDetails details : skuDetailsList) {
                        if (!type.equals("play_pass_subs") && !details.getType().equals("play_pass_subs") && !packageName.equals(details.c())) {
                            throw new IllegalArgumentException("All SKUs must have the same package name.");
                        }
                    }
                }
                // Only a and f vary here: b, c and d stay null, e stays 0 and g stays false, so
                // the matching optional Bundle entries below are left out.
                final BillingFlowParams flowParams = new BillingFlowParams();
                // XOR with true negates. An empty c() on the first entry gives a = false and any
                // other value gives true; a true a later requires billingClient.j.
                flowParams.a = (skuDetailsList.get(0).c().isEmpty() ^ true);
                flowParams.b = null;
                flowParams.d = null;
                flowParams.c = null;
                flowParams.e = 0;
                flowParams.f = skuDetailsList;
                flowParams.g = false;
                final BillingClientImpl billingClient = (BillingClientImpl) this.provider.billingClient;
                // Builds the buy intent and launches it; failures are reported through the billing client
                launch: {
                    // Guards run in order and the first that fails wins: not ready, then subs
                    // without billingClient.h, then any extra param set without billingClient.j,
                    // then more than one SKU without billingClient.o. Each failure logs and passes
                    // its own preset result to billingClient.e, and no buy intent is requested.
                    if (!billingClient.isReady()) {
                        billingClient.e(s.l);
                    } else {
                        final ArrayList<SkuDetails> skusToPurchaseList = new ArrayList<SkuDetails>();
                        skusToPurchaseList.addAll(flowParams.f);
                        final SkuDetails sku = skusToPurchaseList.get(0);
                        final String skuType = sku.getType();
                        if (skuType.equals("subs") && !billingClient.h) {
                            f.e.a.d.i.h.a.f("BillingClient", "Current client doesn't support subscriptions.");
                            billingClient.e(s.n);
                        } else if ((flowParams.g || flowParams.b != null || flowParams.d != null || flowParams.e != 0 || flowParams.a) && !billingClient.j) {
                            f.e.a.d.i.h.a.f("BillingClient", "Current client doesn't support extra params for buy intent.");
                            billingClient.e(s.g);
                        } else if (skusToPurchaseList.size() > 1 && !billingClient.o) {
                            f.e.a.d.i.h.a.f("BillingClient", "Current client doesn't support multi-item purchases.");
                            billingClient.e(s.o);
                        } else {
                            // Joins the SKUs' string forms with ', ' for logging. For example, two
                            // entries A and B give 'A, B', and one entry gives just its own text.
                            String skusText = "";
                            for (int i = 0; i < skusToPurchaseList.size(); i++) {
                                final String current = String.valueOf(skusText);
                                final String skuText = String.valueOf(skusToPurchaseList.get(i));
                                skusText = new StringBuilder(current.length() + skuText.length()).append(current).append(skuText).toString();
                                if (i < skusToPurchaseList.size() - 1) {
                                    skusText = String.valueOf(skusText).concat(", ");
                                }
                            }
                            // The capacity 41 is the length of the two fixed text pieces (28 +
                            // 13). StringBuilder capacities here only presize and grow if
                            // exceeded.
                            f.e.a.d.i.h.a.e("BillingClient", new StringBuilder(String.valueOf(skusText).length() + 41 + skuType.length()).append("Constructing buy intent for ").append(skusText).append(", item type: ").append(skuType).toString());
                            final Future future;
                            // With billingClient.j set, a g0 task gets the full Bundle and flow
                            // params. Otherwise a z task gets only the SKU and its type, so none
                            // of the extras below are sent.
                            if (billingClient.j) {
                                final boolean api9Supported = billingClient.k;
                                final boolean pendingPurchasesEnabled = billingClient.p;
                                final String libraryVersion = billingClient.b;
                                final Bundle bundle = new Bundle();
                                bundle.putString("playBillingLibraryVersion", libraryVersion);
                                // Zero means no proration mode, so the key is written only for
                                // non-zero values. The same pattern keeps empty strings out for
                                // the other optional keys.
                                final int prorationMode = flowParams.e;
                                if (prorationMode != 0) {
                                    bundle.putInt("prorationMode", prorationMode);
                                }
                                if (!TextUtils.isEmpty(flowParams.b)) {
                                    bundle.putString("accountId", flowParams.b);
                                }
                                if (!TextUtils.isEmpty(flowParams.d)) {
                                    bundle.putString("obfuscatedProfileId", flowParams.d);
                                }
                                if (flowParams.g) {
                                    bundle.putBoolean("vr", true);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putStringArrayList("skusToReplace", new ArrayList<String>(Arrays.asList(new String[]{null})));
                                }
                                if (!TextUtils.isEmpty(flowParams.c)) {
                                    bundle.putString("oldSkuPurchaseToken", flowParams.c);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("oldSkuPurchaseId", null);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("paymentsPurchaseParams", null);
                                }
                                // Pending purchases are flagged only when both billingClient.k and
                                // billingClient.p are true.
                                if (api9Supported && pendingPurchasesEnabled) {
                                    bundle.putBoolean("enablePendingPurchases", true);
                                }
                                // skuDetailsTokens collects only non-empty tokens and may be
                                // shorter than the SKU list. The other four lists get one entry
                                // per SKU, '' or 0 when absent, so they stay index-aligned with
                                // skusToPurchaseList.
                                final ArrayList<String> skuDetailsTokens = new ArrayList<String>();
                                final ArrayList<String> offerIdTokens = new ArrayList<String>();
                                final ArrayList<String> offerIds = new ArrayList<String>();
                                final ArrayList<Integer> offerTypes = new ArrayList<Integer>();
                                final ArrayList<String> serializedDocIds = new ArrayList<String>();
                                // Each flag turns true once any SKU has a non-empty or non-zero
                                // value, and only then is its list put in the Bundle.
                                boolean hasOfferIdTokens = false;
                                boolean hasOfferIds = false;
                                boolean hasOfferTypes = false;
                                boolean hasSerializedDocIds = false;
                                for (int j = 0; j < skusToPurchaseList.size(); ++j) {
                                    final SkuDetails details = skusToPurchaseList.get(j);
                                    // optString returns '' for a missing key, so SKUs without a
                                    // token are skipped rather than added as empty.
                                    if (!details.b.optString("skuDetailsToken").isEmpty()) {
                                        skuDetailsTokens.add(details.b.optString("skuDetailsToken"));
                                    }
                                    final String originalJson = details.a;
                                    String offerIdToken = "";
                                    // Parses the raw JSON in details.a again; a parse failure
                                    // leaves offerIdToken as '' and the SKU counts as having none.
                                    try {
                                        offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
                                    }
                                    catch (final JSONException ignored) {}
                                    final String offerId = details.b.optString("offer_id");
                                    final int offerType = details.b.optInt("offer_type");
                                    final String serializedDocId = details.b.optString("serializedDocid");
                                    offerIdTokens.add(offerIdToken);
                                    hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
                                    offerIds.add(offerId);
                                    hasOfferIds |= !TextUtils.isEmpty(offerId);
                                    offerTypes.add(offerType);
                                    hasOfferTypes |= offerType != 0;
                                    hasSerializedDocIds |= !TextUtils.isEmpty(serializedDocId);
                                    serializedDocIds.add(serializedDocId);
                                }
                                if (!skuDetailsTokens.isEmpty()) {
                                    bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                }
                                // Offer id tokens need billingClient.m. Without it, s.h goes to
                                // billingClient.e and the block ends before any intent is
                                // requested.
                                if (hasOfferIdTokens) {
                                    if (!billingClient.m) {
                                        billingClient.e(s.h);
                                        break launch;
                                    }
                                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                }
                                if (hasOfferIds) {
                                    bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                }
                                if (hasOfferTypes) {
                                    bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                }
                                if (hasSerializedDocIds) {
                                    bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                                }
                                // A non-empty c() on the first SKU both adds skuPackageName and
                                // makes apiVersion 15 reachable below.
                                boolean hasPackageName = false;
                                if (!TextUtils.isEmpty(sku.c())) {
                                    bundle.putString("skuPackageName", sku.c());
                                    hasPackageName = true;
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("accountName", null);
                                }
                                // The first SKU is passed to the task separately, so only entries
                                // 1 to n-1 go here. For example, three SKUs give two-element
                                // additionalSkus and additionalSkuTypes lists.
                                if (skusToPurchaseList.size() > 1) {
                                    final ArrayList<String> additionalSkus = new ArrayList<String>(skusToPurchaseList.size() - 1);
                                    final ArrayList<String> additionalSkuTypes = new ArrayList<String>(skusToPurchaseList.size() - 1);
                                    for (int k = 1; k < skusToPurchaseList.size(); ++k) {
                                        additionalSkus.add(skusToPurchaseList.get(k).getSku());
                                        additionalSkuTypes.add(skusToPurchaseList.get(k).getType());
                                    }
                                    bundle.putStringArrayList("additionalSkus", additionalSkus);
                                    bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                }
                                // A PROXY_PACKAGE extra on the Intent that started the activity is
                                // forwarded with that package's versionName. If the package
                                // manager has no such package, the text 'package not found' is
                                // sent instead.
                                if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                    final String stringExtra = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                    bundle.putString("proxyPackage", stringExtra);
                                    try {
                                        bundle.putString("proxyPackageVersion", billingClient.e.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
                                    }
                                    catch (final PackageManager.NameNotFoundException ignored) {
                                        bundle.putString("proxyPackageVersion", "package not found");
                                    }
                                }
                                int apiVersion;
                                // Picks the first match: 15 needs billingClient.n and a package
                                // name, 9 needs billingClient.k, else 7 or 6 by flowParams.g. With
                                // g false here, a client with only k set gets 9 and one with
                                // neither gets 6.
                                if (billingClient.n && hasPackageName) {
                                    apiVersion = 15;
                                }
                                else if (billingClient.k) {
                                    apiVersion = 9;
                                }
                                else {
                                    apiVersion = (flowParams.g ? 7 : 6);
                                }
                                future = billingClient.g(new g0(billingClient, apiVersion, sku, skuType, flowParams, bundle), 5000L, null, billingClient.c);
                            } else {
                                future = billingClient.g(new z(billingClient, sku, skuType), 5000L, null, billingClient.c);
                            }
                            try {
                                // Waits at most 5000 ms for the buy-intent Bundle. A timeout or
                                // cancellation maps to s.m; any other exception, including a
                                // failure inside the task, maps to s.l.
                                final Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                final int buyResponseCode = f.e.a.d.i.h.a.a(buyIntentBundle, "BillingClient");
                                final String debugMessage = f.e.a.d.i.h.a.d(buyIntentBundle, "BillingClient");
                                // A non-zero buyResponseCode is copied with debugMessage into a
                                // new BillingResult for billingClient.e, and no activity is
                                // started.
                                if (buyResponseCode != 0) {
                                    f.e.a.d.i.h.a.f("BillingClient", new StringBuilder(52).append("Unable to buy item, Error response code: ").append(buyResponseCode).toString());
                                    final BillingResult errorResult = new BillingResult();
                                    errorResult.a = buyResponseCode;
                                    errorResult.b = debugMessage;
                                    billingClient.e(errorResult);
                                    break launch;
                                }
                                // On success, the PendingIntent from the BUY_INTENT entry is
                                // handed to ProxyBillingActivity, which the stored activity
                                // starts.
                                final Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                                activity.startActivity(intent);
                            }
                            catch (final CancellationException | TimeoutException e) {
                                f.e.a.d.i.h.a.f("BillingClient", new StringBuilder(String.valueOf(skusText).length() + 68).append("Time out while launching billing flow: ; for sku: ").append(skusText).append("; try to reconnect").toString());
                                billingClient.e(s.m);
                                break launch;
                            }
                            catch (final Exception e) {
                                f.e.a.d.i.h.a.f("BillingClient", new StringBuilder(String.valueOf(skusText).length() + 69).append("Exception while launching billing flow: ; for sku: ").append(skusText).append("; try to reconnect").toString());
                                billingClient.e(s.l);
                                break launch;
                            }
                            final BillingResult launchResult = s.k;
                        }
                    }
                }
                // Logged after every exit from the launch block, including early breaks, so it
                // does not confirm that a buy intent was shown; connected is read from the
                // provider.
                GooglePlayBillingProvider.LOGGER.warn(
                        "GooglePlayBillingProvider: purchase() flow started for: {} type: {} isConnected: {}",
                        this.product.serviceId,
                        provider.getSkuType(this.product.licenseType),
                        this.provider.connected
                );
            }
        }
        else {
            // Reached for a non-zero responseCode or a null or empty list. No activity is used,
            // and the listener gets ITEM_UNAVAILABLE with null.
            GooglePlayBillingProvider.LOGGER.error(
                    "onSkuDetailsResponse() error, can't purchase response: {}, sku: {}",
                    responseCode,
                    response.b.get(0)
            );
            this.listener.onLicensesResolved(
                    BillingResponseResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                    null
            );
        }
        // Runs after both branches, so the waiting thread wakes whether or not a flow was
        // launched.
        synchronized (lock) {
            lock.notify();
        }
    }
}
