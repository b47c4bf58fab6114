/*
 * Answers a man-in-the-middle detection broadcast by opening MITMWarningActivity and handing on
 * the ssid extra, which is null when the incoming intent lacks it.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.mitm.MITMBroadcastReceiver;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class VpnMITMBroadcastReceiver extends MITMBroadcastReceiver {
    public static final Logger LOGGER2 = LoggerProvider.INSTANCE.loggerFactory.getLogger (VpnMITMBroadcastReceiver.class.getSimpleName ());

    @Override
    public void onMitmDetected(Context context, Intent intent) {
        String ssid;
        LOGGER2.warn("VpnMITMBroadcastReceiver detected intent");
        ssid = intent.getStringExtra("ssid");
        Intent i = new Intent(context, MITMWarningActivity.class);
        // A receiver has no activity context, so NEW_TASK is required; SINGLE_TOP reuses a warning
        // already on top.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("ssid", ssid);
        context.startActivity(i);
    }
}
