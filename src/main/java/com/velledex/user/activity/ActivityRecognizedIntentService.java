/*
 * Receives activity-recognition intents, pulls out the list of probable activities and
 * rebroadcasts it to receivers in this app's own package. Each incoming intent is handled on its
 * own; no state is shared between calls.
 */
package com.velledex.user.activity;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import app.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ActivityRecognizedIntentService extends IntentService {

    public static final String CLASS_NAME = ActivityRecognizedIntentService.class.getName();

    public static final Logger logger = LoggerProvider.INSTANCE.getLogger(CLASS_NAME);

    public ActivityRecognizedIntentService() {
        super(CLASS_NAME);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored, so nothing is broadcast for them.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result =
                    ActivityRecognitionResult.extractResult(intent);

            List detectedActivities = result.getProbableActivities();

            Intent localIntent = new Intent("com.velledex.cacheengine.ACTIVITY_RECOGNITION_RESULT");
            // The activities are copied into an ArrayList, a concrete list type that the extra can
            // carry.
            localIntent.putExtra("activity_recognized_intent_service_extra", new ArrayList<>(detectedActivities));
            // Limiting the broadcast to this package keeps other apps from receiving it.
            localIntent.setPackage(getPackageName());
            getApplicationContext().sendBroadcast(localIntent);
        }
    }
}
