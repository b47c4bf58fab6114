package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.velledex.cacheengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The setup wizard as the bundled configuration defines it: the welcome step, then the VPN step,
 * which asks for the VPN permission through VpnPromptActivity; once granted the wizard is done and
 * the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    @Test
    public void walksItsStepsToTheMainScreen() throws Exception {
        Application app = FreshStart.run();
        VpnSetupWizardActivity wizard = Robolectric.buildActivity(VpnSetupWizardActivity.class).setup().get();
        TextView title = wizard.findViewById(R.id.setup_title);
        Button next = wizard.findViewById(R.id.setup_button);
        assertEquals("Welcome", title.getText().toString());
        assertEquals("Get started", next.getText().toString());

        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Allow the VPN", title.getText().toString());

        // the VPN step hands over to the prompt activity, which asks the system for consent
        next.performClick();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnPromptActivity.class.getName(), prompt.getComponent().getClassName());
        VpnPromptActivity promptActivity = Robolectric.buildActivity(VpnPromptActivity.class, prompt).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(promptActivity).getNextStartedActivityForResult();

        // the user grants it
        ShadowVpnService.setPrepareResult(null);
        shadowOf(promptActivity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent main = shadowOf(wizard).getNextStartedActivity();
        assertEquals(VpnMainMoboActivity.class.getName(), main.getComponent().getClassName());
    }
}
