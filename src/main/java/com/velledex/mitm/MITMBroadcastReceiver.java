/*
 * Filters broadcasts for one detection action and hands matching intents to onMitmDetected, which
 * subclasses implement; every other action is ignored.
 */
package com.velledex.mitm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.LoggerProvider;
import app.proxy.ReflectiveProxy;

import org.slf4j.Logger;

public abstract class MITMBroadcastReceiver extends BroadcastReceiver {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(ReflectiveProxy.class.getSimpleName());
    
    public abstract void onMitmDetected(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only an exact match of this action string triggers the callback.
        if (intent.getAction().equals("com.melvinor.mitm.MITM_Detected")) {
            onMitmDetected(context, intent);
        }
    }
}
