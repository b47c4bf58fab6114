package com.velledex.billing.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.billing2.GooglePlayBillingProvider;
import app.core.engine.component.VpnComponentImpl;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The purchase-sync retry: the Play provider's start hands it to the Secure Wi-Fi retry service
 * (registered in the manifest), which the component injects and which then asks the licence side
 * for products again while the purchase state is unknown. Nothing is bought here, so it stays
 * unknown and no licence becomes active.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingRetryServiceTest {

    /**
     * Keeps only the starts aimed explicitly at the retry service. Intents without a component are
     * skipped so the class-name check cannot fail on null.
     */
    private static List<Intent> retryStarts(Application app) {
        List<Intent> starts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && SecureWifiRetryServerIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                starts.add(intent);
            }
        }
        return starts;
    }

    @Test
    public void providerStartRunsTheRetryServiceWhichLeavesPurchasesUnknown() {
        Application app = RuntimeEnvironment.getApplication();
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) app).component;
        // few, short retries (the service reads them once, when its class loads)
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        // These must be set before the service class is first loaded, that is, before the provider
        // starts it below.
        global.setRetryPurchaseSyncTimes(2);
        global.setRetryPurchaseSyncDelay(10);
        PreferencesApi prefs = component.moboSharedPrefsProvider.get();

        GooglePlayBillingProvider play = (GooglePlayBillingProvider) component.productManagerFactoryProvider.get()
                .createProductManager(SecurityMode.SECURE_WIFI, true)
                .getBillingProvider(ProductBillingMethod.GOOGLE_PLAY_STORE);
        // Starting the Play provider starts the retry service exactly once.
        play.onStart();
        List<Intent> starts = retryStarts(app);
        assertEquals(1, starts.size());

        // Built from the recorded intent so it handles exactly what the provider sent. create()
        // injects it, and the same-instance check shows the flags written below are the ones it
        // reads.
        SecureWifiRetryServerIntentService service =
                Robolectric.buildService(SecureWifiRetryServerIntentService.class, starts.get(0)).create().get();
        assertSame(prefs, service.moboSharedPrefs);
        // the device is online, as the connection monitor records it
        service.connDetailsManager.connected = true;
        // The retry runs only while the device counts as online.
        assertTrue(service.connDetailsManager.isConnected());
        // a purchase that could not be reported leaves the state unknown: the service syncs again
        prefs.setBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN, false);
        // The intent is handled directly on the test thread, so its effects are visible right
        // after the call returns.
        service.onHandleIntent(starts.get(0));

        assertFalse(prefs.getBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN));
        assertFalse(prefs.getBoolean(PrefKey.LICENSE_ACTIVE));
        // Handling the intent starts no further retry: the count stays at the single start from
        // the provider.
        assertEquals(1, retryStarts(app).size());
    }
}
