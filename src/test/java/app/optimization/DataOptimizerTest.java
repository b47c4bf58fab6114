package app.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.cache.usage.QuotaTracker;
import app.di.PrefStoreFactory;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.SharedPreferencesStore;

/**
 * The data optimisation policy as its factory builds it on the app's preferences: the optimisation
 * level is a bit mask (1 caching, 2 compression), the roaming-only setting switches it off off
 * roaming, the data-saver feature override gates caching, and the server quota makes the
 * connection count as metered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataOptimizerTest {

    private SharedPreferencesStore prefs;
    private long quotaLeft;
    private DataOptimizer optimizer;

    @Before
    public void build() {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
        PrefDefaults defaults = new PrefDefaults();
        prefs = new SharedPreferencesStore(
                new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("optimizer_test"),
                defaults, new OptimizationLevelValidator(defaults));
        QuotaTracker quota = new QuotaTracker() {
            @Override
            public long getQuotaRemaining() {
                return quotaLeft;
            }

            @Override
            public void setQuotaRemaining(long remaining) {
                quotaLeft = remaining;
            }

            @Override
            public long adjustQuotaRemaining(long delta) throws SQLException {
                return quotaLeft += delta;
            }

            @Override
            public void flush() {
            }
        };
        optimizer = new DataOptimizerFactory(() -> prefs, () -> null, () -> quota).get();
        optimizer.globalConfig = config.getGlobal();
    }

    @After
    public void reset() {
        MoboConfigInstance.reset();
    }

    @Test
    public void levelBitsDecideCachingAndCompression() {
        prefs.setBoolean(PrefKey.FEATURE_OVERRIDE_OPTIMIZE, true);
        prefs.setBoolean(PrefKey.OPTIMIZATION_ROAMING_ONLY, false);
        prefs.setString(PrefKey.OPTIMIZATION_LEVEL, "3");
        assertEquals("3", optimizer.getName());
        assertTrue("caching", optimizer.isEnabled());
        assertTrue("compression", optimizer.isActive());
        assertTrue(optimizer.addRule(null, "origin.test", null));

        prefs.setString(PrefKey.OPTIMIZATION_LEVEL, "1");
        assertTrue(optimizer.isEnabled());
        assertFalse(optimizer.addRule(null, "origin.test", null));

        prefs.setString(PrefKey.OPTIMIZATION_LEVEL, "0");
        assertFalse(optimizer.isEnabled());
    }

    @Test
    public void roamingOnlyAndTheFeatureOverrideSwitchItOff() {
        prefs.setString(PrefKey.OPTIMIZATION_LEVEL, "3");
        prefs.setBoolean(PrefKey.FEATURE_OVERRIDE_OPTIMIZE, false);
        assertFalse("data saver not allowed", optimizer.isEnabled());

        prefs.setBoolean(PrefKey.FEATURE_OVERRIDE_OPTIMIZE, true);
        prefs.setBoolean(PrefKey.OPTIMIZATION_ROAMING_ONLY, true);
        assertEquals("0", optimizer.getName());
        assertFalse(optimizer.isEnabled());
        optimizer.setEnabled(true); // now roaming
        assertEquals("3", optimizer.getName());
        assertTrue(optimizer.isEnabled());
    }

    @Test
    public void serverQuotaMakesTheConnectionMetered() {
        prefs.setBoolean(PrefKey.FORWARD_ALL_CELLULAR_TRAFFIC, false);
        quotaLeft = 0;
        assertFalse(optimizer.isMetered());
        quotaLeft = 1024;
        assertTrue(optimizer.isMetered());
        quotaLeft = 0;
        prefs.setBoolean(PrefKey.FORWARD_ALL_CELLULAR_TRAFFIC, true);
        assertTrue(optimizer.isMetered());
    }

    @Test
    public void levelDecidesTheRulesBeforeAConfigIsAssigned() {
        optimizer.globalConfig = null;
        prefs.setString(PrefKey.OPTIMIZATION_LEVEL, "3");
        assertTrue(optimizer.addRule(null, "origin.test", null));
        assertTrue(optimizer.removeRule(null, "origin.test", null));
    }
}
