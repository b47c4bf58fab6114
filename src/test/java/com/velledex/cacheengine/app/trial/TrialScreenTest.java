package com.velledex.cacheengine.app.trial;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.dimens.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The trial screen: the app's application (the manifest's, which provides the component) injects
 * it; it shows the HTML text of the "text" extra and hides the icon when no "icon" extra is given.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialScreenTest {

    @Test
    public void showsTheTextOfItsIntentAndNoIcon() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleIconTextActivity.class);
        // The <b> markup checks that the extra is rendered as HTML, which means the tags disappear
        // from the shown text.
        intent.putExtra("text", "Your <b>trial</b> ends in 3 days");

        SimpleIconTextActivity activity =
                Robolectric.buildActivity(SimpleIconTextActivity.class, intent).setup().get();

        TextView text = activity.findViewById(ViewIds.text);
        // This matches only if the markup was parsed, because a plain setText would keep "<b>" in
        // the string.
        assertEquals("Your trial ends in 3 days", text.getText().toString());
        // No "icon" extra was put, so the icon must be GONE, not just invisible.
        assertEquals(View.GONE, activity.findViewById(ViewIds.icon).getVisibility());
    }
}
