/*
 * Connects a Google Play services client for activity recognition as soon as an instance is built,
 * and tracks through its callbacks whether that client is usable. enableUpdates registers a
 * broadcast receiver for one shared action, points the recognition API at a pending intent for
 * that action, and records the receiver in a map. disableUpdates reverses that, but withdraws the
 * API request only when no other recorded receiver still maps to the same intent.
 * describeActivities turns a delivered result intent into text. Nothing can be enabled until
 * onConnected has run, because enableUpdates checks the connected flag first.
 */
package app.activity;

import static com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
import static com.google.android.gms.location.DetectedActivity.ON_BICYCLE;
import static com.google.android.gms.location.DetectedActivity.ON_FOOT;
import static com.google.android.gms.location.DetectedActivity.RUNNING;
import static com.google.android.gms.location.DetectedActivity.STILL;
import static com.google.android.gms.location.DetectedActivity.TILTING;
import static com.google.android.gms.location.DetectedActivity.UNKNOWN;
import static com.google.android.gms.location.DetectedActivity.WALKING;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import app.logging.LoggerProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * This class is used to register our service in ActivityRecognition google play service.
 */
public class ActivityUpdates implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(ActivityUpdates.class.getName());

    /**
     * Used both as the receiver's filter action and as the pending intent's action, so the two
     * must stay the same string for results to reach the receivers.
     */
    public static final String activityAction = ActivityUpdates.class.getClass().toString();

    /**
     * Runtime permission checked before any receiver is registered.
     */
    private static final String PACKAGE_ACTIVITY_RECOGNITION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";

    /**
     * Filled by the injector in the constructor, before enableUpdates can read it.
     */
    @Inject
    public PreferencesApi settings;

    public GoogleApiClient m_googleApiClient;

    /**
     * Holds only the intent built by the latest enableUpdates call.
     */
    public PendingIntent pendingIntent;

    /**
     * Written only by the three client callbacks below; while false, enableUpdates refuses.
     */
    public boolean connected = false;

    /**
     * Maps each enabled receiver to the intent its updates go to; a second enable for the same
     * receiver replaces its entry.
     */
    public Map<BroadcastReceiver, PendingIntent> receiverIntents = new HashMap<>();

    /**
     * Emits one "label/confidence" line per probable activity in the result's order, so a single
     * still reading at 90 gives "still/90\n"; types the switch does not list stay "other", and an
     * empty list gives an empty string.
     */
    public static String describeActivities(Intent intent) throws WrappedException {

        if (!ActivityRecognitionResult.hasResult(intent)) {
            throw new WrappedException("Not an activity intent");
        }

        final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        final List<DetectedActivity> probableActivities = result.getProbableActivities();

        final StringBuilder stringBuilder = new StringBuilder();

        for (DetectedActivity activity : probableActivities) {
            String activityStr = "other";

            switch (activity.getType()) {
                case (IN_VEHICLE):
                    activityStr = "vehicle";
                    break;
                case (ON_BICYCLE):
                    activityStr = "bicycle";
                    break;
                case (ON_FOOT):
                    activityStr = "foot";
                    break;
                case (STILL):
                    activityStr = "still";
                    break;
                case (UNKNOWN):
                    activityStr = "unknown";
                    break;
                case (TILTING):
                    activityStr = "tilting";
                    break;
                case (WALKING):
                    activityStr = "walking";
                    break;
                case (RUNNING):
                    activityStr = "running";
                    break;
            }

            stringBuilder.append(activityStr).append('/').append(activity.getConfidence()).append('\n');
        }

        return stringBuilder.toString();

    }

    public ActivityUpdates(Context ctx) {

        // Injection must come first, since settings is read later by enableUpdates.
        AppSubcomponent m_appComponent = (AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(ctx.getApplicationContext()).getComponent();
        m_appComponent.inject(this);
        GoogleApiClient.Builder m_googleApiClientBuilder = new GoogleApiClient.Builder(ctx, this, this).addApi(ActivityRecognition.API);
        m_googleApiClient = m_googleApiClientBuilder.build();
        // Connection is asynchronous; connected turns true only once onConnected is called.
        m_googleApiClient.connect();
    }

    public void disableUpdates(Context context, BroadcastReceiver broadcastReceiver) {

        // A receiver that was never enabled, or was already disabled, returns here with no effect.
        final PendingIntent existingIntent = receiverIntents.get(broadcastReceiver);

        if (existingIntent == null) {
            return;
        }

        try {
            // Every receiver shares one equal pending intent, so updates are withdrawn only for
            // the last one; with two receivers enabled, disabling the first leaves updates flowing
            // to the second.
            if (Collections.frequency(receiverIntents.values(), existingIntent) <= 1) {
                PendingResult<Status> result = ActivityRecognition.ActivityRecognitionApi
                        .removeActivityUpdates(m_googleApiClient, existingIntent);
                LOGGER.debug("disable updates: {}", result.toString());
            }
            receiverIntents.remove(broadcastReceiver);
            // If anything above throws, the exception is only logged, and the map entry may
            // remain.
            CacheUtilities.safeUnregisterReceiver(context, broadcastReceiver);
        } catch (Exception ex) {
            LOGGER.debug("Error disabling: {}", broadcastReceiver);
        }
    }

    public boolean enableUpdates(Context context, BroadcastReceiver broadcastReceiver, long updateFrequency) {

        // Either the user preference or the global config flag is enough to allow detection; both
        // off, or no connection, returns false.
        if (!connected ||
                (!settings.getBoolean(PrefKey.DISPLAY_USER_ACTIVITY) && !MoboConfigInstance.get().getGlobal().isEnableActivityDetection())) {
            return false;
        }

        if (androidx.core.content.ContextCompat.checkSelfPermission(context, PACKAGE_ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            LOGGER.info("No permission: {}", PACKAGE_ACTIVITY_RECOGNITION);
            return false;
        }

        // The receiver is registered before updates are requested.
        context.registerReceiver(broadcastReceiver, new IntentFilter(activityAction));

        LOGGER.debug("Receiver {}", broadcastReceiver);

        // Request code 0 and the shared action yield the same pending intent for every receiver,
        // and FLAG_UPDATE_CURRENT refreshes it rather than creating a new one.
        // Mutable: the recognition service adds its result to the intent.
        pendingIntent = PendingIntent.getBroadcast(context,
                0, new Intent(activityAction).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // The returned result is not awaited; its state is only logged, so true means requested,
        // not confirmed.
        PendingResult<Status> result = ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                m_googleApiClient,
                updateFrequency,
                pendingIntent);

        receiverIntents.put(broadcastReceiver, pendingIntent);

        LOGGER.debug("enable updates: interval={}, {}", updateFrequency, result.toString());

        return true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        LOGGER.info("suspended");
        // No reconnect is attempted here; later enable calls return false until onConnected runs
        // again.
        connected = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LOGGER.debug("connected");
        connected = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LOGGER.warn("failed");
        connected = false;
    }
}
