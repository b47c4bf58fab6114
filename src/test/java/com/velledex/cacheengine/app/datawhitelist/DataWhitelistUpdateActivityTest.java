package com.velledex.cacheengine.app.datawhitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.velledex.common.config.DataWhitelistAppConfig;
import com.velledex.common.config.DataWhitelistDescribedItem;
import com.velledex.common.config.DataWhitelistUpdateNotificationConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The data-whitelist update screen: it lists the whitelisted items' descriptions from the config in
 * a dialog that only OK closes, and OK closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DataWhitelistUpdateActivityTest {

    /**
     * Installs a config with one app group holding one item per description (named app0, app1,
     * ...) and an enabled update notification with the given title. It replaces the process-wide
     * config, which is why reset() runs after each test.
     */
    private static void configure(String title, String... descriptions) {
        GlobalConfig global = new GlobalConfig();
        DataWhitelistDescribedItem[] items = new DataWhitelistDescribedItem[descriptions.length];
        for (int i = 0; i < descriptions.length; i++) {
            items[i] = new DataWhitelistDescribedItem();
            items[i].setName("app" + i);
            items[i].setDescription(descriptions[i]);
        }
        DataWhitelistAppConfig apps = new DataWhitelistAppConfig();
        apps.setApps(items);
        global.setOptimizeAppsWhitelist(new DataWhitelistAppConfig[]{apps});
        DataWhitelistUpdateNotificationConfig update = new DataWhitelistUpdateNotificationConfig();
        update.setEnabled(true);
        update.setNotificationDialogTitle(title);
        global.setOptimizeWhitelistUpdateConfig(update);
        MoboConfig config = new MoboConfig();
        config.setGlobal(global);
        MoboConfigInstance.setMoboConfig(config);
    }

    @After
    public void reset() {
        // MoboConfigInstance is static, so a config set by one test would otherwise be seen by the
        // next.
        MoboConfigInstance.reset();
    }

    @Test
    public void listsTheDescriptionsAndOkClosesTheScreen() {
        configure("Data Saver changed", "Maps is no longer compressed", "Video calls pass unchanged");
        DataWhitelistUpdateActivity activity = Robolectric.buildActivity(DataWhitelistUpdateActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Data Saver changed", shadow.getTitle().toString());
        // Each description becomes a line starting with "- ", in the config's order; trim() drops
        // surrounding whitespace so only the list itself is compared.
        assertEquals("- Maps is no longer compressed\n- Video calls pass unchanged", shadow.getMessage().toString().trim());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish that OK triggers is seen only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nothingToListShowsNoDialog() {
        // No descriptions gives an empty item list: even with the notification enabled, nothing to
        // list means no dialog at all.
        configure("Data Saver changed");
        Robolectric.buildActivity(DataWhitelistUpdateActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
