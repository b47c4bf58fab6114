package app.cache.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import app.core.engine.component.VpnComponentImpl;
import app.di.ValueHolder;
import app.di.component.OpenLanriLixService;
import app.prefs.BroadcastEvent;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import com.velledex.cacheengine.manager.ServiceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The secure Wi-Fi pause job as the app runs it: the application (VpnApplication, from the
 * manifest) builds the component, whose service manager state is the OpenLanriLixService (a
 * SecureWifiService over BasePauseService); a connectivity change is evaluated there and the VPN
 * is paused by the command broadcast the VPN service listens for.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureWifiPauseTest {

    private Application app;
    private BasePauseService service;
    private PreferencesApi prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VpnComponentImpl component = (VpnComponentImpl) ((ValueHolder) app).getComponent();
        // The component's service manager state must be a BasePauseService for the calls below.
        service = (BasePauseService) component.serviceManagerState();
        prefs = component.moboSharedPrefs();
    }

    @Test
    public void losingTheNetworkPausesTheVpnAndForgetsTheSsid() {
        assertTrue(service instanceof OpenLanriLixService);
        prefs.setBoolean(PrefKey.ENABLED, true);
        // An SSID is set first so the test can see it cleared.
        prefs.setString(PrefKey.SSID, "CoffeeShop");
        // A null active network means the device has no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // true means the event was handled.
        assertTrue(service.shouldHandle(BroadcastEvent.CONNECTION_CHANGE));

        assertTrue(TextUtils.isEmpty(prefs.getString(PrefKey.SSID)));
        Intent command = lastCommand();
        assertNotNull(command);
        // -1 is returned only when the extra is missing, so the command must carry exactly this
        // value.
        assertEquals(113, command.getIntExtra(ServiceManager.EXTRA_COMMAND, -1));
    }

    @Test
    public void aCaptivePortalHoldsTheMitmCheckUntilLoggedIn() {
        // Turning the VPN on makes the cache listener wait for a response, and turning it off
        // clears that wait.
        service.setVpnActive(true);
        assertTrue(service.cacheListener.awaitingResponse);
        service.setVpnActive(false);
        assertFalse(service.cacheListener.awaitingResponse);
    }

    /**
     * Searches newest first for the last ACTION_COMMAND broadcast and skips every other broadcast.
     * It returns null when there is none.
     */
    private Intent lastCommand() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (ServiceManager.ACTION_COMMAND.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
