package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velledex.cacheengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import server.standin.CasStandIn;
import server.standin.LoopbackServer;
import server.standin.StandIns;

/**
 * The setup wizard as the bundled configuration defines it: the welcome step; the activation step,
 * which refuses an empty field by the app's own check and an entitlement code the activation server
 * (stand-in) does not know with the server's text, and activates with one it knows; then the VPN
 * step, which asks for the VPN permission through VpnPromptActivity; once granted the wizard is done
 * and the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    @Test
    public void walksItsStepsToTheMainScreen() throws Exception {
        Application app = FreshStart.run();
        try (LoopbackServer server = new LoopbackServer(StandIns.CAS_PORT, 120_000)) {
            new CasStandIn(server).entitlements.add("ENT-1");
            VpnSetupWizardActivity wizard = Robolectric.buildActivity(VpnSetupWizardActivity.class).setup().get();
            TextView title = wizard.findViewById(R.id.setup_title);
            Button next = wizard.findViewById(R.id.setup_button);
            assertEquals("Welcome", title.getText().toString());
            assertEquals("Get started", next.getText().toString());

            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Activate", title.getText().toString());

            assertEquals("Enter the activation link you were given.", refusal(wizard, ""));
            assertEquals("unknown entitlement", refusal(wizard, link("ENT-0")));
            activate(wizard, link("ENT-1"));
            for (int i = 0; i < 300 && !"Allow the VPN".contentEquals(title.getText()); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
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

    @Test
    public void activationButtonHidesTheKeyboard() throws Exception {
        FreshStart.run();
        VpnSetupWizardActivity wizard = Robolectric.buildActivity(VpnSetupWizardActivity.class).setup().get();
        wizard.findViewById(R.id.setup_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText field = wizard.inputForm.findViewById(R.id.input_field_edit);
        field.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) wizard.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);

        activate(wizard, "");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    private static String link(String entitlement) {
        return "https://activate.test/go?apidomain=127.0.0.1&regid=R1&entcode=" + entitlement + "&devid=D9";
    }

    private static void activate(VpnSetupWizardActivity wizard, String input) {
        EditText field = wizard.inputForm.findViewById(R.id.input_field_edit);
        field.setText(input);
        wizard.findViewById(R.id.setup_button).performClick();
    }

    /** The message of the dialog that refuses the input (after the progress dialog, if any). */
    private static String refusal(VpnSetupWizardActivity wizard, String input) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activate(wizard, input);
        for (int i = 0; i < 300 && (ShadowAlertDialog.getLatestAlertDialog() == before
                || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }
}
