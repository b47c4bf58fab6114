package com.velledex.mitm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.FreshStart;

import app.security.mitm.MitmResponder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A detected man in the middle, as the VPN service joins it: the component's MITM responder (the
 * service's mITMState, handed to the proxy's TLS sessions) broadcasts the detection, the receiver
 * the service registers opens the warning screen for the network; after the service is gone, not.
 */
@RunWith(RobolectricTestRunner.class)
public class MitmWarningStartTest {

    @Test
    public void detectionOpensTheWarningWhileTheServiceRuns() throws Exception {
        // The component has to exist before the service is created.
        FreshStart.run();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<VpnCacheService> controller = Robolectric.buildService(VpnCacheService.class).create();
        // The service's mITMState is the responder the proxy's TLS sessions hold.
        MitmResponder responder = (MitmResponder) controller.get().mITMState;
        // the bundled config arms the check that the proxy's TLS sessions run
        assertTrue(responder.verifyMitm);
        try {
            responder.onMitmDetected();
            // The detection arrives as a broadcast; idling the main looper runs the service's
            // receiver before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(responder.mitmReported);
            Intent warning = shadowOf(app).getNextStartedActivity();
            assertNotNull("the warning screen is opened", warning);
            assertEquals(MITMWarningActivity.class.getName(), warning.getComponent().getClassName());
            // The warning gets the network from the "ssid" extra, which holds the device info
            // token.
            assertEquals(responder.deviceInfo.getToken(), warning.getStringExtra("ssid"));
        } finally {
            // Destroyed in finally, so the receiver is unregistered even when a check fails.
            controller.destroy();
        }
        // The started activity above was already taken from the queue, so null here means no new
        // warning after the service is gone.
        responder.onMitmDetected();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
