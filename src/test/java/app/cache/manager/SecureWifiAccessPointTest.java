package app.cache.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.core.engine.component.VpnComponentImpl;
import app.data.store.sql.DataUsageDaoProvider;
import app.di.ValueHolder;
import app.prefs.BroadcastEvent;
import app.prefs.PrefKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * A connection to an open Wi-Fi network, as the app's secure Wi-Fi service (the component's
 * service manager state) evaluates it: the new access point is stored in the data usage database
 * and its id kept in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureWifiAccessPointTest {

    @Test
    public void aWifiChangeStoresTheAccessPoint() {
        Application app = RuntimeEnvironment.getApplication();
        // With no @Config application, Robolectric builds the manifest's application, and this
        // cast needs that.
        VpnComponentImpl component = (VpnComponentImpl) ((ValueHolder) app).getComponent();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CafeOpenNet");
        shadowOf(wifi).setBSSID("02:00:00:aa:bb:cc");
        // A COMPLETED supplicant state together with a CONNECTED Wi-Fi network is what makes the
        // service see a live Wi-Fi connection.
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        ((BasePauseService) component.serviceManagerState()).shouldHandle(BroadcastEvent.CONNECTION_CHANGE);

        // A positive id shows that the access point row was written and its id kept.
        long id = component.moboSharedPrefs().getLong(PrefKey.NETWORK_ACCESS_POINT_ID);
        assertTrue(id > 0);
        try (Cursor row = ((DataUsageDaoProvider) component.dataUsageDataSourceFactoryProvider.get()).database
                .getReadableDatabase().rawQuery("select network_access_point_id, network_id, posted_to_mmc"
                        + " from network_access_point where _id=?", new String[] {String.valueOf(id)})) {
            assertTrue(row.moveToFirst());
            // The BSSID is stored in network_access_point_id and the SSID in network_id.
            assertEquals("02:00:00:aa:bb:cc", row.getString(0));
            assertEquals("CafeOpenNet", row.getString(1));
            // 0 means the row has not yet been posted to the console.
            assertEquals(0, row.getInt(2));
        }
    }
}
