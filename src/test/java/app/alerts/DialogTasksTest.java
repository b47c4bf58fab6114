package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.setup.model.DialogConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs that the activation flow shows on its screen: the progress dialog and the choice dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogTasksTest {

    @Before
    public void config() {
        // Same process-wide config setup as the other alert tests, reset in the @After method.
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
    }

    @After
    public void reset() {
        MoboConfigInstance.reset();
    }

    @Test
    public void progressShowsTheLoadingTextUntilDismissed() {
        // The dialogs need an activity that has been fully set up before they can show.
        DialogHost host = new DialogHost(Robolectric.buildActivity(Activity.class).setup().get());
        new ProgressDialogShowTask(host).run();
        assertTrue(host.progressDialog.isShowing());
        // The message comes from the installed config's localized "loading" string, not a literal.
        assertEquals(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.loading.name()),
                shadowOf(host.progressDialog).getMessage().toString());

        // Dismissing keeps the same dialog object, so isShowing reads false on it.
        new ProgressDialogDismissTask(host).run();
        assertFalse(host.progressDialog.isShowing());
    }

    @Test
    public void choiceDialogReportsTheButtonTapped() {
        DialogHost host = new DialogHost(Robolectric.buildActivity(Activity.class).setup().get());
        final List<String> chosen = new ArrayList<>();
        // Each button records its own tag, so the list shows which callbacks ran.
        new AlertDialogTask(host, new DialogConfig("Activation", "Activate this device?", "Activate", "Later",
                result -> chosen.add("positive"), result -> chosen.add("negative"))).run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Any click handling posted to the main looper runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry: the positive callback must not run too.
        assertEquals("[negative]", chosen.toString());
    }
}
