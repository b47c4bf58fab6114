package app.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import agent.license.ProductManager;
import app.billing.fetch.BillingResponseResult;
import app.billing.fetch.LicenseManager;
import app.core.engine.component.VpnComponentImpl;
import app.license.License;
import app.prefs.PrefKey;
import app.prefs.SecurityMode;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.cacheengine.vpn.VpnApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Buying through the store's billing client, as the app builds it: the component's factory makes
 * the product manager, which makes the Play provider for the configured method. No store is on
 * the device, so setting up billing ends unavailable and a purchase is answered unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest {

    @Test
    public void purchaseWithoutStoreIsAnsweredUnpaid() {
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) RuntimeEnvironment.getApplication()).component;
        ProductManager products = component.productManagerFactoryProvider.get().createProductManager(SecurityMode.SECURE_WIFI, true);
        LicenseManager provider = products.getBillingProvider(ProductBillingMethod.GOOGLE_PLAY_STORE);
        // The cast below depends on the factory giving the Play provider for this method.
        assertTrue(provider instanceof GooglePlayBillingProvider);
        GooglePlayBillingProvider play = (GooglePlayBillingProvider) provider;
        // No store app resolves under Robolectric, so set-up ends with initialized false.
        assertFalse("billing set-up must not succeed without a store", play.initialized);

        License license = new License(0L);
        license.serviceId = "secure_wifi_monthly";
        license.licenseType = LicenseType.SUBSCRIPTION;
        license.level = 200;
        final List<BillingResponseResult> answers = new ArrayList<>();
        // The answers are checked right after the call without idling, so the listener must be
        // called before launchBillingFlow returns.
        boolean started = play.launchBillingFlow(null, null, license, null, 0,
                (result, licenses) -> answers.add(result), 0L);

        assertFalse(started);
        // The failure is answered exactly once.
        assertEquals(1, answers.size());
        assertEquals(BillingResponseResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, answers.get(0));
        // The refused purchase leaves LICENSE_ACTIVE false.
        assertFalse(component.moboSharedPrefsProvider.get().getBoolean(PrefKey.LICENSE_ACTIVE));
    }
}
