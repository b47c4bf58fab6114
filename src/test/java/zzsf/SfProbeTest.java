package zzsf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;
import app.prefs.FeatureType;

/** Temporary probe of the screens-features helper (deleted before the report). */
@RunWith(RobolectricTestRunner.class)
public class SfProbeTest {
    private void open(Class<? extends Activity> c) { open(c, new Intent(RuntimeEnvironment.getApplication(), c)); }
    private void open(Class<? extends Activity> c, Intent i) {
        Activity a = Robolectric.buildActivity(c, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE OK " + c.getSimpleName() + " " + a.getWindow().getDecorView());
    }
    @Test public void dataSaver() { open(com.velledex.cacheengine.vpn.VpnSimpleDataSaverActivity.class); }
    @Test public void safeWeb() { open(com.velledex.cacheengine.vpn.VpnSimpleSafeWebActivity.class); }
    @Test public void secureWifi() { open(com.velledex.cacheengine.vpn.VpnSimpleSecureWifiActivity.class); }
    @Test public void lanrilix() { open(com.velledex.cacheengine.vpn.VpnSimpleLanriLixActivity.class); }
    @Test public void mainMobo() { open(com.velledex.cacheengine.vpn.VpnMainMoboActivity.class); }
    @Test public void settings() { open(com.velledex.cacheengine.app.main.settings.SettingsActivity.class); }
    @Test public void more() { open(com.velledex.cacheengine.app.main.more.MoreActivity.class); }
    @Test public void dev() { open(com.velledex.cacheengine.app.main.more.DevOptionsActivity.class); }
    @Test public void connMon() { open(com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity.class); }
    @Test public void blacklist() { open(com.velledex.cacheengine.app.blacklist.VpnDomainBlacklistDialogActivity.class); }
    @Test public void fs0() { fs(FeatureType.SECUREWIFI); }
    @Test public void fs1() { fs(FeatureType.OPTIMIZE); }
    @Test public void fs2() { fs(FeatureType.BONDING); }
    @Test public void fs3() { fs(FeatureType.SAFEWEB); }
    private void fs(FeatureType f) {
        Class<com.velledex.cacheengine.app.main.settings.feature.FeatureSettingsActivity> c = com.velledex.cacheengine.app.main.settings.feature.FeatureSettingsActivity.class;
        open(c, com.velledex.cacheengine.app.main.settings.feature.FeatureSettingsActivity.createIntent(RuntimeEnvironment.getApplication(), f));
    }
}
