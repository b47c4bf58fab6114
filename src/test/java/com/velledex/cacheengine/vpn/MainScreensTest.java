package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velledex.cacheengine.R;
import com.velledex.cacheengine.widget.WelviZaButton;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ToggleEnabledUIConfig;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The home screens once setup is done (EULA accepted, the wizard's steps complete, VPN permission
 * granted): the launcher's front screen lists the features in the configured order with their
 * states, a row opens the feature's screen, and the enable toggle turns them all off; the main
 * screen that the wizard opens shows the same features in its status row and bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * The order is part of the check: assertEquals on lists compares element by element, so the
     * configured order must match this one.
     */
    private static final List<String> FEATURES = Arrays.asList("Secure Wi-Fi", "Wi-Fi Boost", "Data Saver", "Safe Web");

    private PreferencesApi setupDone() throws Exception {
        FreshStart.run();
        // A null prepare result means VpnService.prepare returns no consent intent, that is,
        // permission counts as already granted.
        ShadowVpnService.setPrepareResult(null);
        VpnActivity launcher = Robolectric.buildActivity(VpnActivity.class).setup().get();
        // The flags are written only after this first launcher has run, so it saw setup as not
        // done; the tests build new activities afterwards to see the finished state.
        PreferencesApi prefs = launcher.moboSharedPrefs;
        prefs.setBoolean(PrefKey.EULA_NAVIGATED, true);
        // One call per wizard step, in the wizard's order.
        prefs.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, "welcome");
        prefs.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, "activation");
        prefs.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, "vpn");
        return prefs;
    }

    /**
     * The toggle flag lives in the process-wide config, which later tests in this JVM share.
     * Turning it off keeps them from starting with the toggle shown.
     */
    @After
    public void hideToggle() {
        MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig().setShow(false);
    }

    @Test
    public void frontScreenListsTheFeaturesAndItsToggleTurnsThemOff() throws Exception {
        PreferencesApi prefs = setupDone();
        // a configuration that shows the enable toggle on the front screen
        ToggleEnabledUIConfig toggleConfig = MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig();
        toggleConfig.setShow(true);
        toggleConfig.setLabelOn("Protection on");
        toggleConfig.setLabelOff("Protection off");

        // A launcher built after setup is recorded hands over to the front screen; its started
        // intent is passed on to build that screen.
        VpnActivity launcher = Robolectric.buildActivity(VpnActivity.class).setup().get();
        VpnSimpleWelviZaActivity front = Robolectric.buildActivity(VpnSimpleWelviZaActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Runs the work the screen posted to the main looper, so the feature states and the toggle
        // are in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // A finishing front screen has handed over elsewhere instead of showing its list.
        assertFalse(front.isFinishing());

        List<String> shown = new ArrayList<>();
        ViewGroup list = front.findViewById(R.id.main_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only feature rows count; other children of main_layout are ignored.
            if (list.getChildAt(i) instanceof WelviZaButton) {
                shown.add(((WelviZaButton) list.getChildAt(i)).title.getText().toString());
            }
        }
        assertEquals(FEATURES, shown);

        WelviZaButton dataSaver = front.findViewById(R.id.data_saver_button);
        WelviZaButton safeWeb = front.findViewById(R.id.safe_web_button);
        WelviZaButton secureWifi = front.findViewById(R.id.secure_wifi_button);
        assertTrue(front.featureManager.isOptimizationActive());
        // Data Saver is expected selected because optimization is active, as asserted just above.
        assertTrue(dataSaver.isSelected());
        // Safe Web and Secure Wi-Fi have no fixed expected state; each row must mirror what the
        // feature manager reports.
        assertEquals(front.featureManager.isBlockingActive(), safeWeb.isSelected());
        assertEquals(front.featureManager.isSecureWifiActive(), secureWifi.isSelected());

        // a row opens the feature's own screen
        dataSaver.performClick();
        assertEquals(VpnSimpleDataSaverActivity.class.getName(),
                shadowOf(front).getNextStartedActivity().getComponent().getClassName());

        SwitchCompat toggle = front.findViewById(R.id.toggleEnabledSwitch);
        TextView toggleLabel = front.findViewById(R.id.toggleEnabledLbl);
        assertEquals(View.VISIBLE, front.findViewById(R.id.toggleEnabledLayout).getVisibility());
        assertTrue(toggle.isChecked());
        assertEquals("Protection on", toggleLabel.getText().toString());

        // performClick flips the switch and calls its listener; the idle then runs the updates
        // that listener posts.
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the toggle off is kept in ENABLED, and the rows lose their selected state along
        // with the label change.
        assertFalse(prefs.getBoolean(PrefKey.ENABLED));
        assertEquals("Protection off", toggleLabel.getText().toString());
        assertFalse(dataSaver.isSelected());
        assertFalse(safeWeb.isSelected());
    }

    @Test
    public void mainScreenShowsTheFeaturesInItsStatusRowAndBottomBar() throws Exception {
        setupDone();
        VpnMainMoboActivity main = Robolectric.buildActivity(VpnMainMoboActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Slot i is expected to hold FEATURES.get(i).
        int[] statusNames = {R.id.feature_status_name_0, R.id.feature_status_name_1, R.id.feature_status_name_2, R.id.feature_status_name_3};
        for (int i = 0; i < statusNames.length; i++) {
            TextView name = main.findViewById(statusNames[i]);
            // several slots: the first space becomes a line break
            assertEquals(FEATURES.get(i).replaceFirst(" ", "\n"), name.getText().toString());
        }

        List<String> tabs = new ArrayList<>();
        collectText(main.findViewById(R.id.bottom_navigation), tabs);
        // Home comes first, then the features in the same order as FEATURES.
        assertEquals(Arrays.asList("Home", "Secure Wi-Fi", "Wi-Fi Boost", "Data Saver", "Safe Web"), tabs);
    }

    private static void collectText(View view, List<String> out) {
        // Unlike AppStartTest's helper, this one keeps empty and invisible labels, so a blank or
        // hidden label in the bar makes the list comparison fail.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
