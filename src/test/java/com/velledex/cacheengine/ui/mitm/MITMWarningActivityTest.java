package com.velledex.cacheengine.ui.mitm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.velledex.cacheengine.vpn.VpnMITMBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dimens.ViewIds;

/**
 * The man-in-the-middle warning: the app's MITM receiver, given the detection broadcast, opens the
 * warning screen, which names the network in its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MITMWarningActivityTest {

    @Test
    public void detectionOpensTheWarningNamingTheNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with the detection action and the network name in the
        // "ssid" extra.
        new VpnMITMBroadcastReceiver().onReceive(app,
                new Intent("com.melvinor.mitm.MITM_Detected").putExtra("ssid", "CafeNet"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MITMWarningActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the started intent so it reads the extras the receiver put
        // there.
        MITMWarningActivity activity = Robolectric.buildActivity(MITMWarningActivity.class, started).setup().get();

        assertEquals("CafeNet", activity.ssid);
        assertTrue(activity.alertDialog.isShowing());
        TextView description = activity.alertDialog.findViewById(ViewIds.mitm_warning_dialog_description);
        // The dialog description must begin with the network name.
        assertTrue(description.getText().toString().startsWith("CafeNet"));
    }
}
