package com.velledex.cacheengine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.vpn.VpnSimpleDataSaverActivity;
import com.velledex.cacheengine.vpn.VpnSimpleLanriLixActivity;
import com.velledex.cacheengine.vpn.VpnSimpleSafeWebActivity;
import com.velledex.cacheengine.vpn.VpnSimpleSecureWifiActivity;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.di.ProxyController;
import app.prefs.ServiceState2;
import app.prefs.TextUtils2;

/**
 * The features' own screens (the manifest's Vpn* activities under the app's VpnApplication): each
 * shows its feature's state on its on/off button, and the button switches the feature in the app's
 * feature controller (turning off asks first).
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureScreensTest {

    private static <A extends SimpleBaseActivity> A showsAndToggles(Class<A> screen, Predicate<ProxyController> active) {
        A activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        boolean before = active.test(activity.featureManager);
        assertEquals(before, activity.buttonOn);
        assertEquals(before ? activity.getFeatureUIConfig().getEnabledButtonText() : activity.getFeatureUIConfig().getDisabledButtonText(),
                activity.onOffButton.getText().toString());

        activity.onOffButton.performClick();
        if (before) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!before, active.test(activity.featureManager));
        assertEquals(!before, activity.buttonOn);
        return activity;
    }

    @Test
    public void dataSaverShowsItsSavingsAndSwitchesOptimisation() {
        VpnSimpleDataSaverActivity screen = showsAndToggles(VpnSimpleDataSaverActivity.class, ProxyController::isOptimizationActive);
        // the app's savings of the last 30 days, "amount unit" split over the two texts
        String[] savings = UIHelper.monthlyDataSavings.split(" ");
        assertEquals(savings[0], screen.firstIconTextLarge.getText().toString());
        assertTrue(screen.firstIconTextSmall.getText().toString().contains(savings[1]));
    }

    @Test
    public void safeWebSwitchesBlocking() {
        showsAndToggles(VpnSimpleSafeWebActivity.class, ProxyController::isBlockingActive);
    }

    @Test
    public void fourthFeatureSwitchesBonding() {
        showsAndToggles(VpnSimpleLanriLixActivity.class, ProxyController::isLoadBalancingActive);
    }

    @Test
    public void fourthFeatureShowsTheBoostedDataOfItsStatsLoad() throws Exception {
        long shownBefore = 5L << 20;
        UIHelper.boostedBytesLastPeriod = shownBefore;
        VpnSimpleLanriLixActivity screen = Robolectric.buildActivity(VpnSimpleLanriLixActivity.class).setup().get();
        String loaded = null;
        for (int i = 0; i < 100 && !screen.mbBoosted.getText().toString().equals(loaded); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            loaded = UIHelper.boostedBytesLastPeriod == shownBefore ? null
                    : TextUtils2.formatCount(UIHelper.boostedBytesLastPeriod, true, screen.getDataUnits()).split(" ")[0];
        }
        assertNotEquals(shownBefore, UIHelper.boostedBytesLastPeriod);
        assertEquals(loaded, screen.mbBoosted.getText().toString());
    }

    @Test
    public void secureWifiShowsOffWhileTheVpnIsStopped() {
        VpnSimpleSecureWifiActivity screen = Robolectric.buildActivity(VpnSimpleSecureWifiActivity.class).setup().get();
        assertFalse(screen.buttonOn);
        assertEquals(screen.getFeatureUIConfig().getDisabledButtonText(), screen.onOffButton.getText().toString());
        // the app's count of Wi-Fi sessions secured in the last period
        assertEquals(UIHelper.getProtectedWifiSessions(false), screen.firstIconTextLarge.getText().toString());
    }

    @Test
    public void aClosedSecureWifiScreenNoLongerFollowsTheVpnState() {
        VpnSimpleSecureWifiActivity screen = Robolectric.buildActivity(VpnSimpleSecureWifiActivity.class).setup().destroy().get();
        screen.buttonOn = true;
        screen.eventBus.post(ServiceState2.STOPPED);
        assertTrue(screen.buttonOn);
    }
}
