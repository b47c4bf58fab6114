/*
 * Connects the app's license model to the Play billing library. It creates the billing client on
 * the main thread, binds it to the billing service, and runs queued work once setup succeeds. A
 * purchase starts in launchBillingFlow, which requests product details. It finishes in K, which
 * matches the purchase to pendingLicense, schedules acknowledgement, computes an expiry, writes
 * licenses to the local database and starts a background server sync. The flags initialized and
 * connected, and the inherited pendingLicense and purchaseListener, are state shared between these
 * callbacks. executeRequest must complete setup first, because queryProvider, launchBillingFlow
 * and processLicenses each give up after polling initialized for about 5.5 seconds.
 */
package app.billing2;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.Purchase;

import app.license.License;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import app.prefs.TaskScheduler;
import app.util.StringUtils;
import f.g.q.client.ClientInfo;
import agent.license.message.LicenseMessageClient;
import app.main.client.billing.mmc.PurchaseInfo;
import f.g.q.j.database.DaoProvider;
import app.billing.model.BillingContext;
import app.billing.model.BillingResultListener;
import app.billing.model.BillingSetupListener;
import app.billing.fetch.BillingResponseResult;
import app.billing.fetch.LicenseManager;
import app.billing.fetch.LicenseUpdateTask;
import app.cache.manager.ProxyStateListener;
import app.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;

public class GooglePlayBillingProvider extends BaseBillingProvider implements  PurchasesUpdatedListener {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(GooglePlayBillingProvider.class.getSimpleName());
    /**
     * Created only by instantiateBillingClient, on the main thread, and set to null by
     * shutdownExecutor after the connection is torn down.
     */
    public BillingClient billingClient;
    /**
     * Set true only by the setup listener in startServiceConnection when setup returns code 0, and
     * reset to false whenever a new client is created; acknowledgePurchase, launchBillingFlow and
     * getLicensesFromServer check it.
     */
    public boolean connected;
    /**
     * Set true only by the runnable that executeRequest hands to startServiceConnection;
     * isGoogleBillingInitialized2 polls it, and nothing in this class sets it back to false.
     */
    public boolean initialized = false;

    public GooglePlayBillingProvider(Context context, ClientInfo clientInfo, DaoProvider localLicenseDao, PreferencesApi preferences, LicenseMessageClient queryService, SecurityMode securityMode, ProxyStateListener proxyStateListener) {
        super(context, clientInfo, localLicenseDao, preferences, queryService, securityMode, proxyStateListener);
    }

    @Override
    public boolean queryProvider(final License localLicense, final List<Purchase> purchases, boolean fullRefreshServer, BillingContext ctx) {
        // Blocks for up to about 5.5 seconds waiting for executeRequest to finish setup.
        if (!isGoogleBillingInitialized2()) {
            LOGGER.info("updateLocalLicenseWithProvider() GoogleBilling not initialized");
            return false;
        }
        if(billingClient != null && billingClient.a()) {
            LOGGER.warn("updateLocalLicenseWithProvider: queryPurchasesAsync: {}", localLicense.serviceId);
            // The callback gets the lock and a one-element array so it can write the result from
            // another thread; because res starts false, a timeout yields false.
            final Object syncQueryPurchases = new Object();
            final Boolean[] res = new Boolean[]{false};
            // Owned subscriptions are queried when the license's product type is subs, and inapp
            // purchases are queried otherwise.
            billingClient.b(
                    "subs".equals(getProductType(localLicense)) ? "subs" : "inapp",
                    new LicenseUpdateCallback(this, localLicense, res, purchases, syncQueryPurchases));
            synchronized (syncQueryPurchases) {
                try {
                    // The wait is bounded at 30 seconds, and an interrupt is only logged; in every
                    // case res[0] is read afterwards.
                    syncQueryPurchases.wait(30000L);
                } catch (InterruptedException e) {
                    LOGGER.error("queryPurchase interrupted: ", e);
                }
            }
            return res[0];
        } else {
            LOGGER.warn("updateLocalLicenseWithProvider: cannot query GPS");
            return false;
        }
    }

    @Override
    public boolean launchBillingFlow(Activity activity, ProductForClient productForClient, final License licenseToPurchase, String offerToken, int flags, BillingResultListener listener, long timeout) {
        // Listener, flags and license are stored before any check, because K later resolves the
        // purchase against pendingLicense and reports to purchaseListener.
        this.purchaseListener = listener;
        this.purchaseFlags = flags;
        this.pendingLicense = licenseToPurchase;
        if (!this.isGoogleBillingInitialized2()) {
            LOGGER.warn("GooglePlayBillingProvider: purchase() GoogleBilling not initialized");
            if (listener != null) {
                // Without setup, the listener receives BILLING_UNAVAILABLE and no query is sent.
                listener.onLicensesResolved(BillingResponseResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, (List)null);
            }

            return false;
        } else {
            if (this.billingClient == null || !this.connected) {
                // instantiateBillingClient inside executeRequest runs synchronously, so
                // billingClient is set afterwards; the service binding finishes asynchronously,
                // and the query below does not wait for it.
                this.executeRequest((BillingSetupListener)null);
            }

            // Details are requested for exactly one SKU, the license's serviceId, typed subs or
            // inapp by getSkuType.
            ArrayList<String> skuList = new ArrayList<>(Collections.singletonList(licenseToPurchase.serviceId));
            String skuType = this.getSkuType(licenseToPurchase.licenseType);
            SkuDetailsParams skuDetailsParams = new SkuDetailsParams();
            skuDetailsParams.a = skuType;
            skuDetailsParams.b = skuList;
            LOGGER.warn("purchase skuDetailsParams: {}", skuDetailsParams.toString());
            Object syncGetSkus = new Object();
            // PurchaseFlowListener receives the activity, the listener and the lock that this
            // thread then waits on for up to 30 seconds.
            this.billingClient.c(skuDetailsParams, new PurchaseFlowListener(this, activity, listener, licenseToPurchase, skuDetailsParams, syncGetSkus));

            try {
                synchronized(syncGetSkus) {
                    syncGetSkus.wait(30000L);
                }
            } catch (InterruptedException e) {
                LOGGER.error("GooglePlayBillingProvider: billingClient querySkuDetails exception: ", e);
                listener.onLicensesResolved(BillingResponseResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, (List)null);
            }

            // true is returned after the wait whether it ended by signal, timeout or interrupt;
            // the purchase outcome arrives later through K.
            return true;

        }
    }

    public final void acknowledgePurchase(final com.android.billingclient.api.Purchase purchase, final int retryCount) {
        String purchaseToken = purchase.a();
        // A purchase without a token is rejected before any retry logic runs.
        if(purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams = new AcknowledgePurchaseParams();
        acknowledgePurchaseParams.a = purchaseToken;
        LOGGER.warn("acknowledgePurchase: {} retry count: {}", purchase.b().get(0), retryCount);
        // Acknowledgement is sent only with a connected client; otherwise a connection is started,
        // and AcknowledgeRetry re-enters this method after a backoff.
        if (billingClient != null && connected) {
            AcknowledgeCallback cb = null;
            // With a count above 3 nothing is sent and the method just returns, which ends the
            // chain of retries scheduled by AcknowledgeRetry.
            if(retryCount <= 3) {
                BillingClient bc = billingClient;
                cb = new AcknowledgeCallback(this, purchase, retryCount);
                AcknowledgePurchaseParams params = acknowledgePurchaseParams;
                BillingClientImpl bci = (BillingClientImpl) bc;
                // Each early branch gives cb a fixed result instead of sending the request: when
                // bc.a() is false, when the token is empty, and when bci.k is false.
                if (!bc.a()) {
                    cb.acknowledge(f.a.a.a.s.l);
                } else if (TextUtils.isEmpty(acknowledgePurchaseParams.a)) {
                    f.e.a.d.i.h.a.f("BillingClient", "Please provide a valid purchase token.");
                    cb.acknowledge(f.a.a.a.s.i);
                } else if (!bci.k) {
                    cb.acknowledge(f.a.a.a.s.b);
                } else {
                    f.a.a.a.x ackRequest = new f.a.a.a.x(bci, params, cb);
                    // The request is submitted with a 30000 ms timeout and an f.a.a.a.w built
                    // around cb; when g returns null, cb receives bci.f(), so the callback still
                    // gets a result.
                    Future ackResult = bci.g(ackRequest, 30000L, new f.a.a.a.w(cb), bci.d());
                    if (ackResult == null) {
                        cb.acknowledge(bci.f());
                    }
                }
            }

        } else {
            if (billingClient == null) {
                LOGGER.warn("acknowledgePurchase: instantiate BC");
                // The client is created synchronously first, because startServiceConnection reads
                // billingClient immediately.
                this.instantiateBillingClient();
            }
            // On successful setup the AcknowledgeRetry schedules this method again with retryCount
            // + 1 after (retryCount + 1) × 10 seconds; on failed setup the runnable is dropped and
            // no retry happens.
            this.startServiceConnection(new AcknowledgeRetry(this, purchase, retryCount));
        }
    }

    public final long getPurchaseExpiration(com.android.billingclient.api.Purchase purchase, License localLicense) {
        // This is the fallback result: when the product type is neither inapp nor subs, the
        // license's stored expiration is returned unchanged.
        long expirationDate = localLicense.expirationDate;
        // Holds a java.util.Calendar field number (5 is DATE, 12 is MINUTE, 2 is MONTH), so inapp
        // gets one day and subscriptions one month, or N minutes when SUBSCRIPTION_PERIOD_MINUTES
        // is positive.
        int calendarOption;
        if ("inapp".equals(this.getProductType(localLicense))) {
            calendarOption = 5;
        } else if ("subs".equals(this.getProductType(localLicense))) {
            if (this.preferences.getInt(PrefKey.SUBSCRIPTION_PERIOD_MINUTES) > 0) {
                calendarOption = 12;
            } else {
                calendarOption = 2;
            }
        } else {
            LOGGER.error("license item type not found to determine expiration, returning current");
            return expirationDate;
        }

        // The start point is the purchaseTime value read from purchase.c, taken as epoch
        // milliseconds.
        Date purchaseTimestamp = new Date(purchase.c.optLong("purchaseTime"));
        LOGGER.warn("getPurchaseExpiration: purchaseTime: {}", purchaseTimestamp);
        Date date = purchaseTimestamp;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        expirationDate = cal.getTimeInMillis();
        LOGGER.warn("getPurchaseExpiration: cal: {} exp: {} ", cal.getTimeInMillis(), expirationDate);
        if (this.getProductType(localLicense).equals("subs")) {
            // Subscriptions advance one period at a time until the date is no longer in the past,
            // which gives the end of the current period. For example, with
            // SUBSCRIPTION_PERIOD_MINUTES = 5 and a purchase 12 minutes ago, the loop adds 5
            // minutes three times and returns a time 3 minutes ahead.
            while (expirationDate < System.currentTimeMillis()) {
                if (this.preferences.getInt(PrefKey.SUBSCRIPTION_PERIOD_MINUTES) > 0) {
                    cal.add(calendarOption, this.preferences.getInt(PrefKey.SUBSCRIPTION_PERIOD_MINUTES));
                } else {
                    cal.add(calendarOption, 1);
                }
                expirationDate = cal.getTimeInMillis();

                LOGGER.warn("getPurchaseExpiration: bumping exp by sub period {}, expiration {}", this.preferences.getInt(PrefKey.SUBSCRIPTION_PERIOD_MINUTES), expirationDate);
            }
        } else {
            // Inapp purchases get exactly one day after purchaseTime, even if that day has already
            // passed.
            cal.add(calendarOption, 1);
            expirationDate = cal.getTimeInMillis();
        }


        LOGGER.warn("getPurchaseExpiration: {}", expirationDate);

        return expirationDate;
    }
    public final String getSkuType(LicenseType type) {
        // Only SUBSCRIPTION and SOC_SUBSCRIPTION map to subs; every other type, including null,
        // maps to inapp.
        return type != LicenseType.SUBSCRIPTION && type != LicenseType.SOC_SUBSCRIPTION ? "inapp" : "subs";
    }
    public final void instantiateBillingClient() {
        // The client is always constructed on the main looper thread; from any other thread the
        // work is posted there, and the caller blocks until it is done.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            LOGGER.warn("Already in main thread, instantiating BillingClient");
            if (this.context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            } else {
                this.billingClient = new BillingClientImpl(null, true, this.context, this);
                // A new client starts disconnected, so startServiceConnection binds it again.
                this.connected = false;
            }
        } else {
            Object lock = new Object();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // clientReady covers the case where the posted runnable finishes before this thread
            // takes the lock; the wait is then skipped instead of waiting for a notify that has
            // already happened.
            final boolean[] clientReady = new boolean[]{false};
            mainHandler.post(new Runnable() {
                public void run() {
                    LOGGER.warn("In mainHandler, instantiating BillingClient");
                    if (context == null) {
                        throw new IllegalArgumentException("Please provide a valid Context.");
                    } else {

                        GooglePlayBillingProvider.this.billingClient = new BillingClientImpl(null, true, context, GooglePlayBillingProvider.this);
                        connected = false;
                        clientReady[0] = true;

                        synchronized(lock) {
                            lock.notify();
                            LOGGER.info("In mainHandler, notify BC ready");
                        }
                    }
                }
            });

            synchronized (lock) {
                try {
                    if (!clientReady[0]) {
                        LOGGER.info("In mainHandler, instantiated BillingClient wait");
                        // The wait has no timeout and ends on the runnable's notify; an interrupt
                        // is logged and the method returns.
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("Error waiting for BillingClient");
                }

            }
        }
    }
    public final boolean isGoogleBillingInitialized2() {
        int count = 0;

        // Polls every 500 ms and breaks once count exceeds 10, so there are at most 11 sleeps
        // (about 5.5 seconds) before the current flag is returned.
        while(!initialized) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                LOGGER.error("error", e);
            }

            ++count;
            if (count > 10) {
                break;
            }
        }

        if (!initialized) {
            LOGGER.error("isGoogleBillingInitialized() google billing was not initialized.");
        }

        return this.initialized;
    }
    // Purchases-updated callback of the billing library.
    public void K(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // The result stays ERROR unless a purchase is fully processed, and each failure branch
        // reports it with a null list.
        BillingResponseResult result = BillingResponseResult.BILLING_RESPONSE_RESULT_ERROR;
        int responseCode = billingResult.a;
        LOGGER.warn("onPurchaseUpdated.  code: {} purchases: {}", responseCode, purchases);
        // Code 1 ends the update without calling the listener; codes other than 0 and 7, or a null
        // or empty list, report ERROR.
        if (responseCode == 1) {
            LOGGER.warn("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (responseCode != 0 && responseCode != 7 || purchases == null || purchases.size() <= 0) {
            LOGGER.warn("GooglePlayBillingProvider: onPurchasesUpdated() got unknown resultCode: " + responseCode);
            if (this.purchaseListener != null) {
                this.purchaseListener.onLicensesResolved(result, null);
            }
        } else {
            Iterator iterator;
            Iterator purchaseIterator;
            // With no pendingLicense, a stored license is chosen from the purchases: the first
            // purchase where purchase.c() is false, autoRenewing is set, and the first b() entry
            // equals a stored license's serviceId selects that license; non-matching purchases are
            // skipped.
            if (this.pendingLicense == null) {
                List<License> localLicenses = this.getAllLicensesFromDb();

                purchaseIterator = purchases.iterator();

                purchaseLoop:
                while(purchaseIterator.hasNext()) {
                    com.android.billingclient.api.Purchase purchase = (com.android.billingclient.api.Purchase)purchaseIterator.next();
                    if (!purchase.c()) {
                        if (purchase.c.optBoolean("autoRenewing")) {
                            iterator = localLicenses.iterator();

                            while(true) {
                                License license;
                                do {
                                    if (!iterator.hasNext()) {
                                        continue purchaseLoop;
                                    }

                                    license = (License)iterator.next();
                                } while(!StringUtils.equals(license.serviceId, (CharSequence) purchase.b().get(0)));

                                this.pendingLicense = license;
                                break purchaseLoop;
                            }
                        }
                    }
                }

                // If no stored license matched, the update ends with ERROR.
                if (this.pendingLicense == null) {
                    if (this.purchaseListener != null) {
                        this.purchaseListener.onLicensesResolved(result, null);
                    }

                    return;
                }
            }

            // Takes the first purchase whose first b() entry equals pendingLicense.serviceId,
            // ignoring case; matches in the pending state are logged and the search continues.
            iterator = purchases.iterator();

            PurchaseInfo purchaseData;
            while(true) {
                if (!iterator.hasNext()) {
                    purchaseData = null;
                    break;
                }

                final com.android.billingclient.api.Purchase purchase = (com.android.billingclient.api.Purchase)iterator.next();
                LOGGER.warn("onPurchasesUpdated: {}", purchase);
                if (purchase != null && ((String) purchase.b().get(0)).equalsIgnoreCase(this.pendingLicense.serviceId)) {
                    // 4 is the pending state, anything else counts as purchased
                    int purchaseState = purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
                    if (purchaseState != 1) {
                        LOGGER.warn("onPurchasesUpdated: !PURCHASED: {}", purchase.b().get(0));
                    } else {
                        // When purchase.c() is false, acknowledgement is scheduled on
                        // TaskScheduler with no delay, starting at retry count 0, so this callback
                        // does not wait for it.
                        if (!purchase.c()) {
                            TaskScheduler.INSTANCE.scheduleTask(new Runnable() {
                                public void run() {
                                    GooglePlayBillingProvider.this.acknowledgePurchase(purchase, 0);
                                }
                            }, 0L, 0L);
                        }

                        // An exception from PurchaseInfo leaves data null, which is reported below
                        // as a parse failure; an exception in the expiry step comes after data is
                        // set, so processing continues with the license's previous expiration.
                        PurchaseInfo data = null;

                        try {
                            String licenseId = this.getProductType(this.pendingLicense);
                            // The first argument passed is the product type from getProductType.
                            data = new PurchaseInfo(licenseId, purchase.a, purchase.b);
                            this.pendingLicense.setExpirationDate(this.getPurchaseExpiration(purchase, this.pendingLicense), true);
                        } catch (Exception e) {
                            LOGGER.error("GooglePlayBillingProvider: onPurchasesUpdated() error converting purchase", e);
                        }

                        purchaseData = data;
                        break;
                    }
                }
            }

            if (purchaseData == null) {
                LOGGER.error("GooglePlayBillingProvider: onPurchasesUpdated() failed to parse purchase data.");
                if (this.purchaseListener != null) {
                    this.purchaseListener.onLicensesResolved(result, null);
                }
            } else {
                // Update the local licenses for the purchase and sync them in the background
                License purchasedLicense = this.pendingLicense;
                BillingResultListener listener = this.purchaseListener;
                LOGGER.warn("updateAndSyncLicenseAfterPurchase: license: {}, exp: {}", purchasedLicense.serviceId, purchasedLicense.expirationDate);
                // A completed subscription clears the license's resubscribe time and the stored
                // list of licenses to resubscribe.
                if ("subs".equals(this.getProductType(purchasedLicense))) {
                    this.pendingLicense.resubscribeTime = 0L;
                    this.preferences.removeKey(PrefKey.LICENSES_TO_RESUBSCRIBE);
                }
                LicenseManager.logger.warn("updateAndSyncLicenseAfterPurchase");
                // Every stored license with the same productId is updated: those at or below the
                // purchased level become unavailable for purchase, and the one with the same
                // licenseId gets the new expiration and resubscribeTime 0. For example, buying
                // level 2 marks levels 1 and 2 unavailable and leaves level 3 purchasable.
                List<License> deviceLicenses = this.getLicensesFromDb(purchasedLicense.productId);
                for (License license : deviceLicenses) {
                    if (license.level <= purchasedLicense.level) {
                        LicenseManager.logger.warn("set license available for purchase to false: " + license.licenseId);
                        license.availableForPurchase = false;
                    }
                    this.copyLicenseExpiration(license, purchasedLicense);
                    if (license.licenseId.equals(purchasedLicense.licenseId)) {
                        license.resubscribeTime = 0L;
                    }
                }
                // A failed local write is only logged; the flag, the sync and the listener steps
                // below still run.
                if (!this.updateLicensesInDb(deviceLicenses)) {
                    LicenseManager.logger.error("error updating licenses after purchase. If the server can't record the license, this purchase will become unknown. license purchased: " + purchasedLicense.licenseId);
                } else {
                    LicenseManager.logger.warn("licenses updated successfully in local db.");
                }
                // LICENSE_ACTIVE is set true whether or not the database update succeeded.
                this.preferences.setBoolean(PrefKey.LICENSE_ACTIVE, true);
                // The server sync runs asynchronously on the executor with the original listener,
                // and the listener call below does not wait for it.
                this.executor.execute(new LicenseUpdateTask(this, purchaseData, purchasedLicense, null, listener));
                List<License> localLicenses = this.getAllLicensesFromDb();
                if (this.purchaseListener != null) {
                    // The list is read again after the update, so the listener sees the new
                    // expirations; code 7 reports ITEM_ALREADY_OWNED and code 0 reports OK.
                    if (responseCode == 7) {
                        result = BillingResponseResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
                    } else {
                        result = BillingResponseResult.BILLING_RESPONSE_RESULT_OK;
                    }

                    this.purchaseListener.onLicensesResolved(result, localLicenses);
                }

            }
        }
    }
    public final void startServiceConnection(final Runnable executable) {
        // When already connected, the runnable runs synchronously on the caller's thread;
        // otherwise it runs later from the setup callback, and only if setup returns code 0.
        if (this.connected) {
            LOGGER.warn("GooglePlayBillingProvider.startServiceConnection() Service is connected, running executable (if not null): " + (executable != null));
            if (executable != null) {
                executable.run();
            }

        } else {
            BillingClient billingClient = this.billingClient;

            BillingClientStateListener listener = new BillingClientStateListener() {
                public void a(BillingResult result) {
                    int resultCode = result.a;
                    LOGGER.info("onBillingSetupFinished() Setup finished. Response code: {}", resultCode);
                    // A failed setup is only logged, so connected stays false and the executable
                    // is dropped; for executeRequest this means initialized is not set.
                    if (resultCode != 0) {
                        LOGGER.warn("onBillingSetupFinished() response code !ok: {}", resultCode);
                    } else {
                        connected = true;
                        LOGGER.warn("onBillingSetupFinished() Service is connected, running executable (if not null): {}", executable != null);
                        if (executable != null) {
                            executable.run();
                        }
                    }
                }
            };

            BillingClientImpl bci = (BillingClientImpl) billingClient;
            // When bci.a() is true, the listener is called at once with f.a.a.a.s.k, and the
            // executable runs only if that result's code is 0.
            if (bci.a()) {
                f.e.a.d.i.h.a.e("BillingClient", "Service connection is valid. No need to re-initialize.");
                listener.a(f.a.a.a.s.k);
            } else {
                // When a_4 is 1 or 3, a fixed result is reported without binding; any other value
                // starts a new binding attempt, with a_4 set to 1 first.
                if(bci.a_4 == 1) {
                    f.e.a.d.i.h.a.f("BillingClient", "Client is already in the process of connecting to billing service.");
                    listener.a(f.a.a.a.s.d);
                } else if(bci.a_4 == 3) {
                    f.e.a.d.i.h.a.f("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                    listener.a(f.a.a.a.s.l);
                } else {
                    bci.a_4 = 1;
                    f.a.a.a.v registry = bci.d;
                    f.a.a.a.u rState = registry.b;
                    Context c = registry.a_4;
                    IntentFilter i = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    // The receiver for PURCHASES_UPDATED broadcasts is registered only while
                    // rState.b is false, and rState.b is then set so it is not registered twice.
                    if(!rState.b) {
                        c.registerReceiver(rState.c.b, i);
                        rState.b = true;
                    }

                    f.e.a.d.i.h.a.e("BillingClient", "Starting in-app billing setup.");
                    // bci.g is built around the setup listener and is what bindService receives as
                    // its connection callback.
                    bci.g = new f.a.a.a.r(bci, listener);
                    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    intent.setPackage("com.android.vending");
                    // Only the first service that resolves the bind intent is considered, and only
                    // when its package is com.android.vending and it has a class name.
                    List rInfos = bci.e.getPackageManager().queryIntentServices(intent, 0);
                    if(rInfos != null && !rInfos.isEmpty()) {
                        ResolveInfo rInfo = (ResolveInfo)rInfos.get(0);
                        if(rInfo.serviceInfo != null) {
                            String packageName1 = rInfo.serviceInfo.packageName;
                            String className = rInfo.serviceInfo.name;
                            if("com.android.vending".equals(packageName1) && className != null) {
                                ComponentName component = new ComponentName(packageName1, className);
                                Intent billingServiceIntent = new Intent(intent);
                                billingServiceIntent.setComponent(component);
                                billingServiceIntent.putExtra("playBillingLibraryVersion", bci.b);
                                // Flag 1 is Context.BIND_AUTO_CREATE; a successful bind returns
                                // here without calling the listener from this method.
                                if(bci.e.bindService(billingServiceIntent, bci.g, 1)) {
                                    f.e.a.d.i.h.a.e("BillingClient", "Service was bonded successfully.");
                                    return;
                                }

                                f.e.a.d.i.h.a.f("BillingClient", "Connection to Billing service is blocked.");
                            } else {
                                f.e.a.d.i.h.a.f("BillingClient", "The device doesn\'t have valid Play Store.");
                            }
                        }
                    }

                    // Every path that did not bind ends here: a_4 goes back to 0, and the listener
                    // is called with f.a.a.a.s.c.
                    bci.a_4 = 0;
                    f.e.a.d.i.h.a.e("BillingClient", "Billing service unavailable on device.");
                    listener.a(f.a.a.a.s.c);
                }
            }
        }
    }

    public void copyLicenseExpiration(License licenseToChange, License purchasedLicense) {
        // Only the license with the same licenseId is changed; the others keep their own
        // expiration.
        if(licenseToChange.licenseId.equals(purchasedLicense.licenseId)) {
            licenseToChange.setExpirationDate(purchasedLicense.expirationDate, true);
        }
    }

    @Override
    public ProductBillingMethod getBillingMethod() {
        return ProductBillingMethod.GOOGLE_PLAY_STORE;
    }

    @Override
    public List<License> getLicensesFromServer(String macAddress) {
        // The list starts from the base class's result; one detail query is then sent per license,
        // each with its own lock, and the license itself is passed to FreeTrialListener.
        final List<License> licenses = super.getLicensesFromServer(macAddress);
        // Evaluating this log argument runs isGoogleBillingInitialized2, which can block for about
        // 5.5 seconds.
        LOGGER.error("GooglePlayBillingProvider.getLicensesFromServer() isGoogleBillingInitialized: " + isGoogleBillingInitialized2());
        List<Object> locks = new ArrayList<>();
        if(licenses == null) {
            return null;
        }
        for(int x = 0; x < licenses.size(); x++) {
            final License temp = licenses.get(x);
            Object syncGetSkus = new Object();
            locks.add(syncGetSkus);
            String skuType = this.getSkuType(temp.licenseType);
            SkuDetailsParams skuDetailsParams = new SkuDetailsParams();
            skuDetailsParams.a = skuType;
            skuDetailsParams.b = new ArrayList<>(Collections.singletonList(temp.serviceId));
            LOGGER.warn("querySkuDetailsAsync skuDetailsParams: {}", skuDetailsParams.toString());
            // If the client is missing or disconnected for any license, the list is returned at
            // once, while queries already sent keep running.
            if (billingClient != null && connected) {
                billingClient.c(skuDetailsParams, new FreeTrialListener(this, temp, syncGetSkus));
            } else {
                LOGGER.error("getLicensesFromServer can't query billingClient null: {} isConnected: {}", billingClient == null, connected);
                return licenses;
            }
        }

        // The locks are waited on in order, each for up to 30 seconds, so three licenses can take
        // up to 90 seconds; an interrupt returns null instead of the list.
        for(Object lock: locks) {
            try {
                synchronized (lock) {
                    lock.wait(30000L);
                }
            } catch (InterruptedException e) {
                LOGGER.error("GooglePlayBillingProvider.getLicensesFromServer() timeout exception", e);
                return null;
            }
        }
        LOGGER.error("GooglePlayBillingProvider.getLicensesFromServer() returning licenses");
        return licenses;
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Object data) {
        // Callers must pass non-null data, because its toString is called for the log; the result
        // is always false.
        LOGGER.info("handleActivityResult() called but not used. requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data.toString());
        return false;
    }

    @Override
    public void onLicenseChanged(License license) {
        // The Play Store subscription management address is built from the license's serviceId and
        // the app's package name.
        String uri = "https://play.google.com/store/account/subscriptions?sku=" + license.serviceId + "&package=" + this.context.getPackageName();
        LOGGER.warn("unsubscribe GPS: {}", uri);
        Intent i = new Intent("android.intent.action.VIEW");
        i.setData(Uri.parse(uri));
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which startActivity needs when it is called
        // on a Context that is not an Activity.
        i.addFlags(268435456);
        this.context.startActivity(i);
    }

    @Override
    public long computeNextCheck(License license) {
        // Returns 0 for every license.
        return 0;
    }

    @Override
    public void executeRequest(final BillingSetupListener listener) {
        // Returns early with OK only when setup has already completed, a client exists and
        // billingClient.a() is true; otherwise a new client is built and connected.
        if (initialized
                && billingClient != null
                && billingClient.a()) {
            LOGGER.warn("GooglePlayBillingProvider.init() Google billing already initialized");
            if (listener != null) {
                listener.onBillingSetupFinished(BillingResponseResult.BILLING_RESPONSE_RESULT_OK);
            }
            return;
        } else {
            LOGGER.warn("{} initializing google play billing", System.identityHashCode(this));
            // The client is created synchronously before connecting, because
            // startServiceConnection reads billingClient at once.
            this.instantiateBillingClient();
            this.startServiceConnection(new Runnable() {
                public void run() {
                    // This is the only place initialized becomes true, after a successful setup;
                    // when setup fails, the listener is not called at all.
                    GooglePlayBillingProvider.this.initialized = true;
                    LOGGER.warn("GooglePlayBillingProvider.init() gps initialized");
                    if (listener != null) {
                        listener.onBillingSetupFinished(BillingResponseResult.BILLING_RESPONSE_RESULT_OK);
                    }

                    LOGGER.warn("GooglePlayBillingProvider.init.startServiceConnection.run() Setup successful. Querying inventory.");
                    GooglePlayBillingProvider provider = GooglePlayBillingProvider.this;
                    LOGGER.warn("queryPurchases() started");
                    // After setup, owned subscriptions are queried once through
                    // SubscriptionQueryCallback.
                    provider.billingClient.b("subs", new SubscriptionQueryCallback(provider));
                }
            });
        }
    }

    @Override
    public void startRenewal(License licenseToRenewWithProvider, BillingResultListener listener, boolean follow, long timeout) {
        // Only logs; the listener is never called.
        LOGGER.error("purchaseAsync() This method is not supported with this billing provider");
    }

    @Override
    public boolean processLicenses(List<License> ignored) {
        LOGGER.warn("billing: sync() syncPurchasesWithGooglePlay");
        if(!isGoogleBillingInitialized2()) {
            LOGGER.warn("sync() GoogleBilling not initialized");
            return false;
        }
        // res starts false, so a timeout, an interrupt or an unusable client all return false.
        final boolean[] res = new boolean[]{false};
        if(billingClient != null && billingClient.a()) {
            Object syncQueryPurchases = new Object();
            // Only subscriptions are queried, whatever licenses are passed in; the licenses are
            // handed to PurchaseSyncListener.
            billingClient.b(
                    getSkuType(LicenseType.SUBSCRIPTION),
                    new PurchaseSyncListener(this, ignored, res, syncQueryPurchases));
            synchronized (syncQueryPurchases) {
                try {
                    syncQueryPurchases.wait(30000L);
                } catch (InterruptedException e) {
                    LOGGER.error("sync queryPurchase interrupted: ", e);
                }
            }
        } else {
            LOGGER.warn("updateLocalLicenseWithProvider: cannot query GPS");
        }
        return res[0];
    }
    @Override
    public void shutdownExecutor() {
        // The executor is stopped first with shutdownNow, which interrupts running tasks, before
        // the client is torn down.
        this.executor.shutdownNow();
        LOGGER.warn("terminate() Destroying the manager.");
        // Teardown happens only when billingClient.a() is true; otherwise billingClient is left as
        // it is.
        if (this.billingClient != null && this.billingClient.a()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} GPSBillingProvider null billingClient and end connection.", System.identityHashCode(this));
            }

            // The steps work directly on BillingClientImpl fields. The registry in bci.d is called
            // first, then the connection object in bci.g is cleared under its lock, then the
            // service is unbound when bci.f_4 is set, and last the executor in bci.q is stopped.
            BillingClientImpl bci = (BillingClientImpl) this.billingClient;
            try {
                bci.d.a();
                if (bci.g != null) {
                    f.a.a.a.r conn1 = bci.g;
                    synchronized(conn1.a_4) {
                        conn1.c_3 = null;
                        conn1.b = true;
                    }
                }

                if (bci.g != null && bci.f_4 != null) {
                    f.e.a.d.i.h.a.e("BillingClient", "Unbinding from service.");
                    bci.e.unbindService(bci.g);
                    bci.g = null;
                }

                bci.f_4 = null;
                if (bci.q != null) {
                    bci.q.shutdownNow();
                    bci.q = null;
                }
            } catch (Exception e) {
                String v = String.valueOf(e);
                f.e.a.d.i.h.a.f("BillingClient", (new StringBuilder(48 + v.length())).append("There was an exception while ending connection: ").append(v).toString());
            } finally {
                // a_4 becomes 3 even when a step throws, and startServiceConnection refuses to
                // bind a client with that value.
                bci.a_4 = 3;
            }


            // With the field null, the next executeRequest or acknowledgePurchase creates a new
            // client.
            this.billingClient = null;
        }
    }
    @Override
    public List<License> unsubscribe(final License license) {
        // Only opens the subscription page through onLicenseChanged and always returns null.
        onLicenseChanged(license);
        return null;
    }
}
