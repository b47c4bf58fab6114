package com.velledex.billing.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import agent.license.ProductManagerFactory;
import app.billing2.BillingTestSetup;
import app.billing2.GooglePlayBillingProvider;
import app.cache.ConnectionDetailsManager;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.di.ValueHolder;
import app.prefs.PrefKey;
import app.prefs.SecurityMode;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The purchase-sync retry: the Play provider's start hands it to the Secure Wi-Fi retry service,
 * which the component injects and which then asks the licence side for products again while the
 * purchase state is unknown. Nothing is bought here, so it stays unknown and no licence becomes
 * active.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingRetryServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BillingTestSetup setup;
    private ProductManagerFactory factory;

    @Before
    public void setUp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        setup = new BillingTestSetup(app, tmp.newFolder(), "  retryPurchaseSyncTimes: 2\n  retryPurchaseSyncDelay: 10\n");
        factory = setup.productManagerFactory();
        final ConnectionDetailsManager connection = new ConnectionDetailsManager(null, setup.prefs, null, null, null, null) {
            @Override
            public ConnectionType resolveConnectionType(String[] out1, boolean[] out2) {
                return ConnectionType.WIFI;
            }

            @Override
            public Boolean isAirplaneMode() {
                return false;
            }

            @Override
            public void applyConnectionChange(boolean vpnConnected) {
            }
        };
        connection.connected = true;
        // the component's injection of the retry services, as VpnComponentImpl does it
        final Object component = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppSubcomponent.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("injectRetryServerService")) {
                        RetryServerIntentService service = (RetryServerIntentService) args[0];
                        RetryServerIntentService_MembersInjector.injectConnDetailsManager(service, connection);
                        RetryServerIntentService_MembersInjector.injectMoboSharedPrefs(service, setup.prefs);
                        RetryServerIntentService_MembersInjector.injectDataSourceFactory(service, setup.daos);
                        RetryServerIntentService_MembersInjector.injectPlatformRestrictions(service, setup.restrictions);
                    } else if (method.getName().equals("injectSecureWifiRetryService")) {
                        SecureWifiRetryServerIntentService_MembersInjector.injectProductManagerFactory(
                                (SecureWifiRetryServerIntentService) args[0], factory);
                    }
                    return null;
                });
        AppContextHolder.INSTANCE.setContext(new ValueHolder() {
            @Override
            public Context getApplicationContext() {
                return app;
            }

            @Override
            public Object getComponent() {
                return component;
            }

            @Override
            public void injectObjects(Object object) {
            }
        });
    }

    @After
    public void tearDown() {
        AppContextHolder.INSTANCE.setContext(null);
        MoboConfigInstance.reset();
    }

    @Test
    public void providerStartRunsTheRetryServiceWhichLeavesPurchasesUnknown() {
        GooglePlayBillingProvider play = (GooglePlayBillingProvider) factory
                .createProductManager(SecurityMode.SECURE_WIFI, true)
                .getBillingProvider(ProductBillingMethod.GOOGLE_PLAY_STORE);
        play.onStart();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(SecureWifiRetryServerIntentService.class.getName(), started.getComponent().getClassName());

        SecureWifiRetryServerIntentService service =
                Robolectric.buildService(SecureWifiRetryServerIntentService.class, started).create().get();
        assertTrue(service.moboSharedPrefs == setup.prefs);
        // a purchase that could not be reported leaves the state unknown: the service syncs again
        setup.prefs.setBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN, false);
        service.onHandleIntent(started);

        assertFalse(setup.prefs.getBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN));
        assertFalse(setup.prefs.getBoolean(PrefKey.LICENSE_ACTIVE));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
