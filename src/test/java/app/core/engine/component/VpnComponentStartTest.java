package app.core.engine.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.vpn.VpnApplication;

import app.cache.usage.QuotaTracker;
import app.core.engine.BaseComponent;
import app.core.platform.ServerQuotaMonitor;
import app.di.AppContextHolder;
import app.di.TrafficDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the manifest's application builds the component, which hands out the engine's objects. */
@RunWith(RobolectricTestRunner.class)
public class VpnComponentStartTest {

    @Test
    public void applicationBuildsTheComponentThatInjects() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VpnApplication);
        // The component is reached through the context holder, and it must be the VpnComponentImpl
        // for the casts below to hold.
        Object component = AppContextHolder.INSTANCE.getComponentContext(app).getComponent();
        assertTrue(component instanceof VpnComponentImpl);
        VpnComponentImpl vpnComponent = (VpnComponentImpl) component;

        // the engine's session callbacks, built with all their collaborators, once
        assertTrue(vpnComponent.proxyPlatform() instanceof TrafficDispatcher);
        // Two calls give the very same object, so the component builds the dispatcher once and
        // keeps it.
        assertSame(vpnComponent.proxyPlatform(), vpnComponent.proxyPlatform());

        // the software update receiver reaches the component as its BaseComponent
        SoftwareUpdateManager manager = new SoftwareUpdateManager();
        ((BaseComponent) component).injectSoftwareUpdateManager(manager);
        // Both fields are null on a new manager, so non-null here shows the BaseComponent
        // injection filled them.
        assertNotNull(manager.updateScheduler);
        assertNotNull(manager.proxyState);
    }

    @Test
    public void serverQuotaIsCountedDownAndKeptInTheDatabase() throws Exception {
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) RuntimeEnvironment.getApplication()).component;
        QuotaTracker quota = component.dataUsageMonitorProvider.get();
        quota.setQuotaRemaining(1000L);
        // 1000 - 400 = 600.
        assertEquals(600L, quota.adjustQuotaRemaining(-400L));
        // The count is written out here, so a new ServerQuotaMonitor over the same data source
        // reads 600 back from the database.
        quota.flush();
        assertEquals(600L, new ServerQuotaMonitor(component.dataUsageDataSourceFactoryProvider.get()).getQuotaRemaining());
        // used up: it stops at zero
        assertEquals(0L, quota.adjustQuotaRemaining(-5000L));
    }
}
