package com.velledex.cacheengine.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velledex.cacheengine.CacheUtilities;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.permission.PendingPermissionRegistry;
import app.permission.PermissionHandler;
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
        PreferencesApi prefs = ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(app).getComponent()).getPreferenceValidator();

        assertTrue(CacheUtilities.promptPermissions(app, Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), prefs, true));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());

        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, started).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(activity.permissions, asked);

        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(activity.requestId, asked, refused);

        assertTrue(prefs.getBoolean(PrefKey.ACCESS_FINE_LOCATION_PROMPTED));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScreenRecreatedWhileAskingStillHandsTheResultToItsHandler() {
        final int[] result = {-2};
        PermissionHandler handler = new PermissionHandler() {
            @Override
            public void logResult(int requestCode, String permission, int grantResult) {
                result[0] = grantResult;
            }
        };
        handler.requestedPermission = Manifest.permission.READ_PHONE_STATE;
        int id = 4711;
        PendingPermissionRegistry.INSTANCE.pendingHandlers.put(id, new ArrayList<>(Collections.singletonList(handler)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class)
                .putExtra("permission", new String[]{Manifest.permission.READ_PHONE_STATE}).putExtra("requestId", id);

        ActivityController<PermissionRequestActivity> controller = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().recreate();
        controller.get().onRequestPermissionsResult(id, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(PackageManager.PERMISSION_DENIED, result[0]);
        controller.pause().stop().destroy();
        assertFalse(PendingPermissionRegistry.INSTANCE.pendingHandlers.containsKey(id));
    }
}
