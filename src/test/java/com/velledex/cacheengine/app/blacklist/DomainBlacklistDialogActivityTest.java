package com.velledex.cacheengine.app.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.ServiceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The domain-blacklist dialog, opened for a blocked request with the class that the app registers
 * at start: it names the domain and the category the blacklist lists it under, and "Stay safe" tells the service to block that request
 * (command 201 with "domain,cacheable,request id") and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainBlacklistDialogActivityTest {

    @Test
    public void namesTheDomainAndBlockTellsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity class registered at start is used for the intent. The built screen is the
        // Vpn subclass of the dialog activity.
        Intent intent = new Intent(app, CacheUtilities.getDomainBlacklistDialogActivityClass())
                .putExtra("domain", "bad.example").putExtra("request_id", 7);
        ActivityController<VpnDomainBlacklistDialogActivity> controller =
                Robolectric.buildActivity(VpnDomainBlacklistDialogActivity.class, intent).create();
        DomainBlacklistDialogActivity screen = controller.get();
        // the app's blacklist (injected into the screen) lists the domain under "porn" (the default adult category)
        screen.categoryLookup.add("bad.example", "porn");
        controller.start().resume();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The message is passed as the failure text so a mismatch shows what the dialog said.
        assertTrue(message, message.contains("bad.example") && message.contains("adult content"));

        // "Stay safe" is the negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The block command is the most recent broadcast.
        Intent command = sent.get(sent.size() - 1);
        assertEquals(ServiceManager.ACTION_COMMAND, command.getAction());
        assertEquals(201, command.getIntExtra(ServiceManager.EXTRA_COMMAND, -1));
        // "domain,cacheable,request id" here gives "bad.example,false,7".
        assertEquals("bad.example,false,7", command.getStringExtra("string"));
        assertTrue(screen.isFinishing());
    }
}
