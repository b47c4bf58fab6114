package zzsf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.velledex.cacheengine.vpn.VpnApplication;
import app.core.engine.component.VpnComponentImpl;

/** Temporary probe of the screens-features helper (deleted before the report). */
@RunWith(RobolectricTestRunner.class)
public class SfProbe3Test {
    @Test public void listeners() {
        VpnComponentImpl c = (VpnComponentImpl) ((VpnApplication) RuntimeEnvironment.getApplication()).component;
        app.dns.ProtectionStatus p = c.protectionController();
        System.out.println("PROBE self=" + System.identityHashCode(p) + " ps.listeners=" + p.listeners);
        for (Object o : p.listeners) System.out.println("PROBE l " + o.getClass() + " " + System.identityHashCode(o));
        for (Object o : c.featureManager().listeners) System.out.println("PROBE pc " + o.getClass() + " " + System.identityHashCode(o));
    }
}
