package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.engine.component.VpnComponentImpl;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import com.velledex.cacheengine.R;
import com.velledex.cacheengine.vpn.VpnApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.standin.LicenceStandIn;
import server.standin.LoopbackServer;
import server.standin.StandIns;

/**
 * The secure Wi-Fi settings screen loads its licences when it opens: with none stored they are
 * asked of the licence server (its stand-in on loopback, which always refuses), and the screen
 * shows the refusal, not the licence load timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureWifiSettingsLicenceTest {

    @Test
    public void theScreensLicenceLoadIsRefused() throws Exception {
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) RuntimeEnvironment.getApplication()).component;
        PreferencesApi prefs = component.moboSharedPrefsProvider.get();
        // a registered agent whose purchases are in sync with the server
        prefs.setString(PrefKey.MMC_AGENT_GUID, "agent-1");
        prefs.setBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN, true);
        try (LoopbackServer server = new LoopbackServer(StandIns.CONSOLE_PORT, 60_000)) {
            LicenceStandIn licences = new LicenceStandIn(server);
            SecureWifiSettings screen = Robolectric.buildActivity(SecureWifiSettings.class).setup().get();
            // Polls up to 600 times at 50 ms, 30 seconds in all, until the load subscription is
            // disposed, meaning it has finished.
            for (int i = 0; i < 600 && !screen.licenseLoad.isDisposed(); i++) {
                Thread.sleep(50);
            }
            // Idling after the load ends lets its result, posted to the main looper, show the
            // dialog.
            shadowOf(Looper.getMainLooper()).idle();

            // A recorded request proves the server was actually asked, so the refusal came from
            // it.
            assertFalse(licences.requests.isEmpty());
            assertFalse(prefs.getBoolean(PrefKey.LICENSE_ACTIVE));
            // The refusal's title, not the timeout's, shows the load ended with the server's
            // answer.
            assertEquals(screen.getString(R.string.subscription_license_not_found_title),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
    }
}
