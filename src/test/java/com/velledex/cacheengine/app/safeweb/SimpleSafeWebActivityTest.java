package com.velledex.cacheengine.app.safeweb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velledex.cacheengine.vpn.VpnSimpleSafeWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.standin.LoopbackServer;
import server.standin.SafeWebLookupStandIn;
import server.standin.StandIns;

/** The safe web screen shows the blocked count that the lookup API (stand-in, on the bundled config's port) answers. */
@RunWith(RobolectricTestRunner.class)
public class SimpleSafeWebActivityTest {

    @Test
    public void showsTheLookupApisBlockedCount() throws Exception {
        try (LoopbackServer server = new LoopbackServer(StandIns.LOOKUP_PORT, 60_000)) {
            new SafeWebLookupStandIn(server).contentBlocked.set(42);
            SimpleSafeWebActivity screen = Robolectric.buildActivity(VpnSimpleSafeWebActivity.class).setup().get();
            // The count comes from a background request, so this polls up to 100 times at 100 ms,
            // about 10 seconds, and idles the main looper each round so posted UI updates run.
            for (int i = 0; i < 100 && !"42".contentEquals(screen.itemsBlocked.getText()); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("42", screen.itemsBlocked.getText().toString());
        }
    }
}
