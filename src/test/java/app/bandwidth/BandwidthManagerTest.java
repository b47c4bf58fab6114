package app.bandwidth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bandwidth manager as its Dagger factory builds it: the FIFO wait queue that lets one
 * throttled handle write at a time, the per-session byte/time slots the throttles read back, and
 * the video savings estimate from the unthrottled rates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BandwidthManagerTest {

    private BandwidthManager manager;

    @Before
    public void build() {
        GlobalConfig global = new GlobalConfig();
        global.setBandwidthMultiplier(1.0);
        MoboConfig config = new MoboConfig();
        config.setGlobal(global);
        MoboConfigInstance.setMoboConfig(config);
        manager = new BandwidthManagerFactory(() -> null, () -> null).get();
    }

    @Test
    public void waitQueueLetsOnlyItsHeadProceed() {
        assertTrue("empty queue lets anyone write", manager.hasAccount(7));
        manager.removeAccount(1);
        manager.removeAccount(2);
        manager.removeAccount(1); // already waiting: not queued twice
        assertTrue(manager.hasAccount(1));
        assertFalse(manager.hasAccount(2));
        manager.clearAccount(1);
        assertTrue(manager.hasAccount(2));
        manager.clearAccount(2);
        assertTrue(manager.hasAccount(9));
    }

    @Test
    public void usageSlotsAreKeptPerSession() {
        assertEquals(0L, manager.getUsedBytes(3));
        manager.setUsage(3, 1500L);
        manager.setUsage(1, 10L);
        manager.setUsage(3, 2500L);
        assertEquals(2500L, manager.getUsedBytes(3));
        assertEquals(10L, manager.getUsedBytes(1));
        assertEquals(0L, manager.getUsedBytes(2));
    }

    @Test
    public void savingsComeFromTheFirstRateAboveTheBandwidth() {
        // a throttled limit of 1000 gives 8 (8 * 1000 / 1000); the scan from the end stops at 64,
        // the first rate at or above 50, so the ratio is 64/8 = 8 and 100 bytes in save 700.
        assertEquals(700L, manager.computeEvictionTarget(new int[] {100, 64, 32}, 1000, 50.0, 100L));
        // no rate above the throttled limit: nothing saved
        assertEquals(0L, manager.computeEvictionTarget(new int[] {4}, 1000, 50.0, 100L));
        // a throttled limit of 100 bytes per second is 0.8 kbps: the ratio 100/0.8 = 125 saves 12400
        assertEquals(12400L, manager.computeEvictionTarget(new int[] {100}, 100, 1.0, 100L));
    }
}
