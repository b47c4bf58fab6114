package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import app.cache.manager.CommandListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** The cache state receiver hands the service's command and state broadcasts to its listener. */
@RunWith(RobolectricTestRunner.class)
public class CacheStateReceiverTest {

    private final List<String> calls = new ArrayList<>();

    private final CommandListener listener = new CommandListener() {
        @Override
        public void onCommand(Context context, int command, int arg, String text) {
            calls.add("command " + command + " " + arg + " " + text);
        }

        @Override
        public void onStateChanged(Context context, int state) {
            calls.add("state " + state);
        }
    };

    @Test
    public void commandAndStateBroadcastsReachTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        CacheStateReceiver receiver = new CacheStateReceiver(listener);
        // Registered with the receiver's own filter, the same one it exposes for its actions.
        context.registerReceiver(receiver, receiver.intentFilter);

        context.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 113).putExtra("int", 114).putExtra("string", "roaming"));
        context.sendBroadcast(new Intent("com.velledex.cacheengine.STATE_CHANGE").putExtra("state", 4));
        // An action outside the filter. Since the first call below is the command, it added
        // nothing ahead of it.
        context.sendBroadcast(new Intent("com.velledex.cacheengine.OTHER"));
        shadowOf(Looper.getMainLooper()).idle();

        // The app's own command receiver may answer with a state broadcast of its own.
        assertEquals("command 113 114 roaming", calls.get(0));
        // Checked with contains and not by index, because the app's command receiver may add state
        // calls of its own.
        assertTrue(calls.contains("state 4"));
    }

    @Test
    public void aListenerFailureDoesNotEscapeTheReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        CacheStateReceiver receiver = new CacheStateReceiver(new CommandListener() {
            @Override
            public void onCommand(Context c, int command, int arg, String text) {
                throw new IllegalStateException("listener failed");
            }

            @Override
            public void onStateChanged(Context c, int state) {
                calls.add("state " + state);
            }
        });

        // The listener throws here, and the receiver must keep that from reaching the caller.
        receiver.onReceive(context, new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 111));
        // An intent with no action produces no call.
        receiver.onReceive(context, new Intent());
        // Without a "state" extra, the state arrives as 0.
        receiver.onReceive(context, new Intent("com.velledex.cacheengine.STATE_CHANGE"));

        // Exactly one call: the failing command left none, the empty intent none, and the state
        // change one.
        assertEquals(1, calls.size());
        assertEquals("state 0", calls.get(0));
    }
}
