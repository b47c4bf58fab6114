package app.billing2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import app.core.engine.component.VpnComponentImpl;
import app.license.License;
import app.prefs.PrefKey;
import app.prefs.SecurityMode;
import com.android.vending.billing.IInAppBillingService;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.MoboConfigInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Syncing the store's purchases with the licence server (what the retry service asks the Play
 * provider for), with a store that this test binds itself: the sync ends only when the store
 * answers, and a store purchase that the licence server does not confirm activates nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSyncTest {

    /** The test's own store: answers the purchases it holds. */
    static final class TestStore extends Binder implements IInAppBillingService {
        /**
         * Purchase JSON strings returned by getPurchases, one "sig" signature each, so the data
         * and signature lists stay the same length.
         */
        final ArrayList<String> purchases = new ArrayList<>();
        /**
         * Only getPurchases answers with this code; every other call answers 0.
         */
        int purchasesResponse = 0;

        TestStore() {
            // With the interface attached, a local lookup of DESCRIPTOR returns this object, so
            // the billing client calls the store directly instead of through a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        private static Bundle ok() {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            return answer;
        }

        @Override public IBinder asBinder() { return this; }
        @Override public Bundle getSkuDetails(int v, String p, String t, Bundle skus) { return ok(); }
        @Override public Bundle getBuyIntent(int v, String p, String s, String t, String d) { return ok(); }
        @Override public Bundle getBuyIntentExtraParams(int v, String p, String s, String t, String d, Bundle e) { return ok(); }
        @Override public Bundle acknowledgePurchase(int v, String p, String token, Bundle e) { return ok(); }
        @Override public int consumePurchase(int v, String p, String token) { return 0; }

        @Override
        public Bundle getPurchases(int v, String p, String type, String continuation) {
            Bundle answer = ok();
            // Overwrites the 0 that ok() put in.
            answer.putInt("RESPONSE_CODE", purchasesResponse);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(purchases.size(), "sig")));
            return answer;
        }
    }

    private final TestStore store = new TestStore();
    private GooglePlayBillingProvider play;
    private VpnComponentImpl component;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        component = (VpnComponentImpl) ((VpnApplication) app).component;
        // no agent registration to wait for
        MoboConfigInstance.get().getGlobal().setMmcRegistrationWaitTimeoutMillis(0);
        // Robolectric resolves the bind intent only once it is registered here; without it the
        // provider finds no store and never initializes.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding to this component name hands the provider the test's store as its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        // The provider is made after the store is registered, so its binding finds the store.
        play = (GooglePlayBillingProvider) component.productManagerFactoryProvider.get()
                .createProductManager(SecurityMode.SECURE_WIFI, true)
                .getBillingProvider(ProductBillingMethod.GOOGLE_PLAY_STORE);
        // The binding completes on the main looper, which runs only while it is idled.
        idleUntil(() -> play.initialized);
        assertTrue("the test's store is bound", play.initialized);
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time. The last
     * idle runs anything the final step posted. A timeout is not an error here; callers assert.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** processLicenses waits for the store's answer, which comes on the main thread. */
    private boolean sync(List<License> licenses) throws InterruptedException {
        // result[1] marks that the sync returned, so a false sync result can be told apart from a
        // sync that never finished.
        final boolean[] result = new boolean[2];
        // processLicenses blocks until the store's answer arrives on the main looper. Run on the
        // test thread, it would block the looper it waits on.
        Thread worker = new Thread(() -> {
            result[0] = play.processLicenses(licenses);
            result[1] = true;
        });
        worker.start();
        idleUntil(() -> result[1]);
        // Bounded, so a hung sync fails the assertion below instead of hanging the test.
        worker.join(1000);
        assertTrue(result[1]);
        return result[0];
    }

    private static License activeLicense() {
        License license = new License(0L);
        license.serviceId = "secure_wifi_monthly";
        license.licenseId = "L1";
        license.licenseType = LicenseType.SUBSCRIPTION;
        license.level = 200;
        // Expires a day from now, so the licence is still unexpired when synced.
        license.expirationDate = System.currentTimeMillis() + 86400000L;
        return license;
    }

    @Test
    public void syncEndsWhenTheStoreAnswersAndActivatesNothingUnconfirmed() throws Exception {
        List<License> licenses = Collections.singletonList(activeLicense());
        // the store fails to answer: not synced, the retry service tries again
        store.purchasesResponse = 6;
        assertFalse(sync(licenses));
        // the store holds no purchase of the licence: nothing to report, synced
        store.purchasesResponse = 0;
        assertTrue(sync(licenses));
        // a store purchase that the licence server does not confirm (no agent registered, so it
        // cannot even be reported): no licence is written or active
        store.purchases.add("{\"productId\":\"secure_wifi_monthly\",\"purchaseToken\":\"t1\",\"purchaseTime\":1,\"autoRenewing\":true}");
        // The sync's result is not checked here; only what it writes matters.
        sync(licenses);
        assertTrue(play.getAllLicensesFromDb().isEmpty());
        assertFalse(component.moboSharedPrefsProvider.get().getBoolean(PrefKey.LICENSE_ACTIVE));
    }
}
