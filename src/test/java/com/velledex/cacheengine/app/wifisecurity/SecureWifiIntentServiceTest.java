package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.prefs.BroadcastEvent;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

/**
 * The secure Wi-Fi intent service, started as the pause service starts it on a connection change:
 * it goes to the foreground with the app's notification, and with no licence from billing (unpaid)
 * it neither marks a licence active nor prompts about the network.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureWifiIntentServiceTest {

    @Test
    public void connectionChangeWithoutLicenceRunsInForegroundAndPromptsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesApi prefs = ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(app).getComponent()).getPreferenceValidator();
        // Purchasing is switched on, while billing still has no licence, so the service must
        // decline by itself.
        prefs.setBoolean(PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING, true);

        Intent start = new Intent(app, SecureWifiIntentService.class)
                .putExtra("extraInfo", BroadcastEvent.CONNECTION_CHANGE.ordinal());
        IntentServiceController<SecureWifiIntentService> controller = Robolectric.buildIntentService(SecureWifiIntentService.class, start);
        SecureWifiIntentService service = controller.create().get();
        // Checked after create and before handleIntent, so the foreground start must happen on
        // creation.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        controller.handleIntent();

        assertFalse(prefs.getBoolean(PrefKey.LICENSE_ACTIVE));
        // No started activity means the service did not prompt about the network.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
