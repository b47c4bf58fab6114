package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.velledex.cacheengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher (started with the app's own Application): it asks for the EULA first; accepting
 * opens the front screen, and once accepted the launcher goes straight on to it.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {

    @Test
    public void eulaPromptThenTheFrontScreen() throws Exception {
        // Clears the start's statics, so the launcher runs under this test's application, not
        // under the module built for an earlier class in this JVM.
        FreshStart.run();
        VpnActivity first = Robolectric.buildActivity(VpnActivity.class).setup().get();
        Button accept = first.findViewById(R.id.enable_vpn_button);
        // The button's text must be the app's own string resource.
        assertEquals(first.getString(R.string.enable_vpn_button), accept.getText().toString());
        // nothing moves on before the EULA is accepted
        assertEquals(null, shadowOf(first).getNextStartedActivity());

        accept.performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(VpnSimpleWelviZaActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes itself once it has handed over to the front screen.
        assertTrue(first.isFinishing());

        // the acceptance is remembered: the next launch goes straight to the front screen
        VpnActivity second = Robolectric.buildActivity(VpnActivity.class).setup().get();
        Intent again = shadowOf(second).getNextStartedActivity();
        assertEquals(VpnSimpleWelviZaActivity.class.getName(), again.getComponent().getClassName());
    }
}
