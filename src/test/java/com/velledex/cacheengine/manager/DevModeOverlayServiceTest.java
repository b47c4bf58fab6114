package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

/** The developer overlay service shows its overlay on create and removes it on destroy. */
@RunWith(RobolectricTestRunner.class)
public class DevModeOverlayServiceTest {

    @Test
    public void overlayIsAddedOnCreateAndRemovedOnDestroy() {
        // create() alone runs onCreate, which is where the overlay must be added; no start command
        // is sent.
        ServiceController<DevModeOverlay.DevModeOverlayService> controller =
                Robolectric.buildService(DevModeOverlay.DevModeOverlayService.class).create();
        DevModeOverlay.DevModeOverlayService service = controller.get();
        // Robolectric's window manager shadow records every added and removed view, so it shows
        // what the service put on screen.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));

        List<View> shown = windows.getViews();
        assertEquals(1, shown.size());
        // The shown view must be the same instance the service keeps in overlayView.
        assertSame(service.overlayView, shown.get(0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.overlayView.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, params.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);

        // A view still listed after destroy() would mean the overlay outlives the service.
        controller.destroy();
        assertTrue(windows.getViews().isEmpty());
    }
}
