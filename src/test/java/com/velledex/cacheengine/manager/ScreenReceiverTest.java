package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The screen receiver, registered as the VPN service registers it, follows the screen state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenReceiverTest {

    @Test
    public void followsScreenOffAndOn() {
        Context context = RuntimeEnvironment.getApplication();
        // The service is not started here, so the test builds the receiver itself.
        ScreenReceiver receiver = new ScreenReceiver(context, true);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered at runtime, so both actions
        // are registered here.
        context.registerReceiver(receiver, filter);

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Each broadcast takes effect only after the main looper is idled.
        assertFalse(receiver.screenOn);

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receiver.screenOn);
    }
}
