package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.velledex.cacheengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The front screen on a first run hands over to the setup wizard, and the wizard shows its step
 * with the button that moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class FrontScreenTest {

    @Test
    public void firstRunOpensTheSetupWizardWhichShowsItsStep() throws Exception {
        // Without this the app keeps the module built for an earlier test class's application, and
        // the run is not a first run.
        FreshStart.run();
        VpnSimpleWelviZaActivity front = Robolectric.buildActivity(VpnSimpleWelviZaActivity.class).setup().get();
        View featureRow = front.findViewById(R.id.data_saver_button);
        assertTrue(featureRow != null);

        // The front screen starts the wizard on its own during setup(), with no click.
        // getNextStartedActivity removes the intent from the queue, so a second call would not see
        // it.
        Intent next = shadowOf(front).getNextStartedActivity();
        assertEquals(VpnSetupWizardActivity.class.getName(), next.getComponent().getClassName());

        // The wizard is built from the handed-over intent, so it gets whatever the front screen
        // put in it.
        VpnSetupWizardActivity wizard = Robolectric.buildActivity(VpnSetupWizardActivity.class, next).setup().get();
        Button setup = wizard.findViewById(R.id.setup_button);
        assertEquals(View.VISIBLE, setup.getVisibility());
        assertTrue(setup.getText().length() > 0);
    }
}
