package com.velledex.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Recognised activities are relayed to the app's listeners; other intents are ignored. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityRecognizedIntentServiceTest {
    /**
     * Must equal the action the service broadcasts; other broadcasts are filtered out.
     */
    private static final String RESULT_ACTION = "com.velledex.cacheengine.ACTIVITY_RECOGNITION_RESULT";

    private List<Intent> relayed() {
        List<Intent> found = new ArrayList<>();
        // getBroadcastIntents lists every broadcast the application sent, so only those with the
        // result action are kept.
        for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (RESULT_ACTION.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void detectedActivitiesAreBroadcast() {
        // Two activities, with confidences 80 and 20; 1000 ms and 500 ms are the result's times.
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(
                new DetectedActivity(DetectedActivity.WALKING, 80),
                new DetectedActivity(DetectedActivity.STILL, 20)), 1000L, 500L);
        // The extra key from which the Play services library reads an ActivityRecognitionResult.
        Intent update = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);

        // Called directly, so the work runs synchronously on the test thread and the broadcast is
        // recorded before the checks.
        Robolectric.buildIntentService(ActivityRecognizedIntentService.class, update).create().get()
                .onHandleIntent(update);

        List<Intent> sent = relayed();
        assertEquals(1, sent.size());
        List<?> activities = (List<?>) sent.get(0).getSerializableExtra("activity_recognized_intent_service_extra");
        assertEquals(2, activities.size());
        // The list is relayed in its original order: WALKING, then STILL.
        assertEquals(DetectedActivity.WALKING, ((DetectedActivity) activities.get(0)).getType());
    }

    @Test
    public void intentsWithoutResultAreIgnored() {
        // With no result extra, nothing is relayed and nothing is thrown.
        Robolectric.buildIntentService(ActivityRecognizedIntentService.class).create().get()
                .onHandleIntent(new Intent("other"));
        assertTrue(relayed().isEmpty());
    }
}
