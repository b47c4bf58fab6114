package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.cache.manager.ProxyControlBase;
import app.cache.usage.ResponseHandler;
import app.logging.LoggerProvider;
import app.prefs.PreferencesApi;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Follows the screen going on and off (SCREEN_ON / SCREEN_OFF), starting from the state the
 * registering service saw.
 */
public class ScreenReceiver extends BroadcastReceiver {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ScreenReceiver.class.getSimpleName());

    @Inject
    public ResponseHandler eventBus;

    public final Context context;
    /**
     * Volatile, so a read on another thread sees the value from the latest broadcast.
     */
    public volatile boolean screenOn;

    /**
     * The starting state comes from the caller, because the broadcasts report only changes.
     * SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime.
     */
    public ScreenReceiver(Context context, boolean screenOn) {
        this.context = context;
        this.screenOn = screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenOn = true;
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenOn = false;
        } else {
            // Other actions leave the state as it is and aren't logged.
            return;
        }
        logger.debug("screenOn={}", screenOn);
    }

    /** Receives activity-recognition updates for the screens' helpers. */
    public static class ActivityRecognitionReceiver extends BroadcastReceiver {

        @Inject
        public PreferencesApi moboSharedPrefs;
        @Inject
        public ProxyControlBase uiHelper;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs the action; the injected fields aren't used here.
            logger.debug("activity recognition: {}", intent.getAction());
        }
    }
}
