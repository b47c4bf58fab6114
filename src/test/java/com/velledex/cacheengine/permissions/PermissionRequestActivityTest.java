package com.velledex.cacheengine.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velledex.cacheengine.CacheUtilities;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

/**
 * A permission request as the main screens make it (CacheUtilities.promptPermissions), with the
 * bundled config's location prompt on: the app's permission request screen opens and asks the
 * system; a refusal is recorded and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {

    @Test
    public void refusedLocationIsRecordedAndTheScreenCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // These are the same preferences the app's component hands out, so the activity's write is
        // visible here.
        PreferencesApi prefs = ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(app).getComponent()).getPreferenceValidator();

        // promptPermissions must report true, and the request screen must be the next activity it
        // starts.
        assertTrue(CacheUtilities.promptPermissions(app, Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), prefs, true));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());

        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, started).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The system must be asked for exactly the permissions the activity holds, in the same
        // order.
        assertArrayEquals(activity.permissions, asked);

        // Every permission is refused, one result per requested name, the way the system reports a
        // refusal.
        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // The activity's own request id is passed back so the result matches its request.
        activity.onRequestPermissionsResult(activity.requestId, asked, refused);

        assertTrue(prefs.getBoolean(PrefKey.ACCESS_FINE_LOCATION_PROMPTED));
        assertTrue(activity.isFinishing());
    }
}
