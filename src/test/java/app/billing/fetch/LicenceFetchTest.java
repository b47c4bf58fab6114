package app.billing.fetch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.engine.component.VpnComponentImpl;
import app.license.License;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.MoboConfigInstance;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.standin.LicenceStandIn;
import server.standin.LoopbackServer;
import server.standin.StandIns;

/**
 * Fetching a product's licences, as the app's product manager asks its Play provider: with no
 * licence stored, they are fetched from the licence server (its stand-in on loopback, which
 * always refuses), so none is stored and none is active.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceFetchTest {

    @Test
    public void licencesMissingLocallyAreFetchedAndTheRefusalGrantsNone() throws Exception {
        // The component is the one the application builds at start, so the provider under test is
        // wired as the app wires it.
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) RuntimeEnvironment.getApplication()).component;
        PreferencesApi prefs = component.moboSharedPrefsProvider.get();
        // a registered agent whose purchases are in sync with the server
        MoboConfigInstance.get().getGlobal().setMmcRegistrationWaitTimeoutMillis(0);
        prefs.setString(PrefKey.MMC_AGENT_GUID, "agent-1");
        prefs.setBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN, true);
        LicenseManager play = component.productManagerFactoryProvider.get()
                .createProductManager(SecurityMode.SECURE_WIFI, true)
                .getBillingProvider(ProductBillingMethod.GOOGLE_PLAY_STORE);

        // The server must be listening on CONSOLE_PORT before getLicenses2 runs;
        // try-with-resources frees the port even when an assertion fails.
        try (LoopbackServer server = new LoopbackServer(StandIns.CONSOLE_PORT, 60_000)) {
            LicenceStandIn licences = new LicenceStandIn(server);
            List<License> fetched = play.getLicenses2("secure_wifi", false, null);

            // A null list and an empty list both count as nothing fetched.
            assertTrue(fetched == null || fetched.isEmpty());
            // At least one request shows the fetch reached the server rather than ending on local
            // state.
            assertFalse(licences.requests.isEmpty());
        }
        // Checked after the server is closed: the refused fetch wrote nothing to the database.
        assertTrue(play.getLicensesFromDb("secure_wifi").isEmpty());
        assertFalse(prefs.getBoolean(PrefKey.LICENSE_ACTIVE));
    }
}
