package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.usage.EventBusResponseHandler;
import app.prefs.NetworkPolicy;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.SharedPreferencesStore;
import app.report.events.ReportEventListener;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The feature manager (ProxyController): a feature is active only when the configuration shows it
 * and its override is on; switching data saving off and on keeps the level chosen in the UI.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProxyControllerFeatureRulesTest {

    private GlobalConfig global;
    private SharedPreferencesStore settings;
    private ProxyController features;

    @Before
    public void setUp() {
        // The global config is static. tearDown clears it so it cannot leak into other tests.
        MoboConfig config = new MoboConfig();
        global = new GlobalConfig();
        config.setGlobal(global);
        MoboConfigInstance.config = config;
        PrefDefaults defaults = new PrefDefaults();
        RawSharedPreferencesStore store = new RawSharedPreferencesStore(RuntimeEnvironment.getApplication(), "feature_rules_test");
        settings = new SharedPreferencesStore(store, defaults, new OptimizationLevelValidator(defaults));
        // Collaborators that these rules do not need answer every call with false, zero or null.
        features = new ProxyController(settings, new EventBusResponseHandler("test"), store, defaults,
                nothing(ReportEventListener.class), nothing(NetworkPolicy.class));
    }

    @After
    public void tearDown() {
        MoboConfigInstance.config = null;
    }

    @Test
    public void dataSavingFollowsItsOverrideAndKeepsTheUiLevel() {
        // This is the level chosen in the UI.
        features.setDataSavingsLevel("2");
        features.setOptimizationEnabled(true);
        assertTrue(features.isOptimizationActive());
        assertEquals("2", settings.getString(PrefKey.OPTIMIZATION_LEVEL));

        // Turning saving off stores "0" as the level. The chosen "2" is still kept, since turning
        // it on again restores it.
        features.setOptimizationEnabled(false);
        assertFalse(features.isOptimizationActive());
        assertEquals("0", settings.getString(PrefKey.OPTIMIZATION_LEVEL));

        features.setOptimizationEnabled(true);
        assertEquals("2", settings.getString(PrefKey.OPTIMIZATION_LEVEL));

        // global is the object installed in the config, so hiding the data saver there takes
        // effect without reinstalling. It overrules the override being on.
        global.setHideDataSaver(true);
        assertFalse(features.isOptimizationActive());
    }

    @Test
    public void anyFeatureNeedsTheMasterSwitch() {
        features.setWifiPrivacy(true);
        assertTrue(features.isSecureWifiActive());

        // With the master switch off, no feature counts as enabled, even with Wi-Fi privacy on.
        settings.setBoolean(PrefKey.ENABLED, false);
        assertFalse(features.isAnyFeatureEnabled());
        settings.setBoolean(PrefKey.ENABLED, true);
        assertTrue(features.isAnyFeatureEnabled());

        features.setWifiPrivacy(false);
        assertFalse(features.isSecureWifiActive());
    }

    /**
     * The cast holds because the proxy implements exactly the given type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T nothing(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            // A proxy handler must not return null for a primitive return type. boolean gets
            // FALSE, other primitives get 0, and void and object types get null.
            return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? 0 : null;
        });
    }
}
