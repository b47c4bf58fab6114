package com.velledex.cacheengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The permission prompt asks the system for the permission it was started for, then closes on the answer. */
@RunWith(RobolectricTestRunner.class)
public class SimplePermissionRequestActivityTest {

    @Test
    public void asksForThePermissionAndClosesOnTheResult() {
        // The permission to ask for and the request code both come from the starting intent's
        // extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimplePermissionRequestActivity.class)
                .putExtra("permission", Manifest.permission.ACCESS_FINE_LOCATION)
                .putExtra("requestId", 42);
        ActivityController<SimplePermissionRequestActivity> controller =
                Robolectric.buildActivity(SimplePermissionRequestActivity.class, intent).setup();
        SimplePermissionRequestActivity activity = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code sent to the system is the requestId extra.
        assertEquals(42, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // The answer is delivered directly with the same code and a grant, and the screen closes
        // on it.
        activity.onRequestPermissionsResult(42, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }
}
