package portal.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.core.engine.component.VpnComponentImpl;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The captive-portal prompt as the app shows it: the client info's notifier (built by the
 * component) addresses the VPN service manager; the portal activity (from the manifest) asks with
 * the bundled config's texts, and each answer reaches the service as its command before the
 * activity closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptivePortalPromptTest {

    @Test
    public void acceptAndDeclineSendTheirCommands() {
        Application app = RuntimeEnvironment.getApplication();
        // These casts fail unless the test application is the VPN application with its component,
        // and the client info's store is the notifier.
        CaptivePortalNotifier notifier = (CaptivePortalNotifier) ((VpnComponentImpl) ((VpnApplication) app).component).clientContext().getStore();
        assertTrue(ServiceManager.class.isAssignableFrom(notifier.serviceClass));

        // Each answer must arrive at the service as its own fixed command value.
        assertEquals(513, answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(512, answer(DialogInterface.BUTTON_NEGATIVE));
    }

    private int answer(int button) {
        // setup() takes the activity through create, start and resume, so its dialog is showing
        // when the call returns.
        CaptivePortalHandlerActivity activity = Robolectric.buildActivity(CaptivePortalHandlerActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // the bundled config's texts
        assertEquals("Sign in to Wi-Fi", shadowOf(dialog).getTitle().toString());
        assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "Sign in" : "Not now", dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        // Runs the work the click posted to the main thread before finishing and the broadcast are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Broadcasts pile up across both answers in one test, so the newest command is taken.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (ServiceManager.ACTION_COMMAND.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra(ServiceManager.EXTRA_COMMAND, -1);
            }
        }
        // The same value as a missing extra, so either case fails the caller's check.
        return -1;
    }
}
