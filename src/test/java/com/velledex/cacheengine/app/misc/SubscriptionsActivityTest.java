package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dimens.StringResources;

/**
 * The subscription screen, opened as the app opens it (SubscriptionsActivity.createIntent with the
 * "subscribe" action) under the app's start: with no licence from billing (unpaid), it shows the
 * licence-not-found error and offers no purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest {

    @Test
    public void subscribeWithoutALicenceShowsLicenceNotFound() {
        Application app = RuntimeEnvironment.getApplication();
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class,
                SubscriptionsActivity.createIntent(app, "subscribe", true)).setup().get();

        // Only the latest dialog is checked, so it has to be the licence answer raised during
        // setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String title = activity.getString(StringResources.subscription_license_not_found_title);
        // The title is read from the string resource, so the expectation follows whatever that
        // resource holds.
        assertTrue(shows(dialog.getWindow().getDecorView(), title));
    }

    /**
     * Searches the view tree depth first for a TextView whose whole text equals the given text. A
     * partial match does not count, and a leaf that is not a TextView gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
