package com.velledex.cacheengine.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnMainMoboActivity;
import com.velledex.common.config.FeatureUIConfig;

import java.util.List;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.agent.db.mapping.WifiSessionDao;
import app.blocking.BlockFragment;
import app.bonding.BondFragment;
import app.chart.timeframe.BaseGraphFragment;
import app.chart.timeframe.ChartDataFactory;
import app.core.engine.component.VpnComponentImpl;
import app.core.ui.features.screens.secondary.optimize.OptimizeFragment;
import app.db.jdbc.RowValues;
import app.dimens.ViewIds;
import app.feature.secondary.SecondaryFeatureFragment;
import app.prefs.FeatureType;
import app.secure.wifi.SecureWifiFragment;

/**
 * The features' pages of the main screen (the manifest's VpnMainMoboActivity, as the setup wizard
 * opens it): a tab of the bottom bar opens the feature's page, titled with the feature, with one
 * chart page per time frame; moving the chart pager selects that time frame. A page shows the
 * feature's statistics from the app's databases and charts them.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturePagesTest {

    @Test
    public void eachTabOpensItsFeaturePageWithItsChartsByTimeFrame() {
        // Opened with the intent the wizard uses when done, as in the manifest's normal path.
        VpnMainMoboActivity main = Robolectric.buildActivity(VpnMainMoboActivity.class, afterTheWizard()).setup().get();
        ViewGroup bar = main.findViewById(ViewIds.bottom_navigation);
        // The tabs follow the configured display order, so the expected page for each tab is taken
        // from the same config.
        List<FeatureType> order = main.getPresenter().getGlobalConfig().getFeatureUI().getDisplayOrderAsUIFeatureList();

        for (int i = 0; i < order.size(); i++) {
            FeatureType feature = order.get(i);
            // Child 0 of the bar is not a feature tab; feature i sits at child i + 1.
            bar.getChildAt(i + 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            SecondaryFeatureFragment<?, ?> page = (SecondaryFeatureFragment<?, ?>) main.getSupportFragmentManager().findFragmentById(ViewIds.container);
            // pageOf maps each feature to its page class; any feature it does not name is expected
            // to open BlockFragment.
            assertEquals(pageOf(feature), page.getClass());
            assertEquals(FeatureUIConfig.getFeatureTitle(feature), ((TextView) main.findViewById(ViewIds.txt_title)).getText().toString());

            List<Integer> timeFrames = page.getPresenter().getTimeFrames();
            assertEquals(timeFrames.size(), page.viewPager.getAdapter().getCount());
            // Moving to the last chart page must set the shared ChartDataFactory.defaultTimeFrame
            // to that page's frame, which happens only once the looper has run.
            page.viewPager.setCurrentItem(timeFrames.size() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(timeFrames.get(timeFrames.size() - 1).intValue(), ChartDataFactory.defaultTimeFrame);
        }
        // Without this, an empty display order would let the loop pass while checking nothing.
        assertTrue(order.size() > 0);
    }

    @Test
    public void secureWifiPageShowsTheSecuredSessionsAndDrawsTheirChart() throws Exception {
        // The rows go in through the application's own DAO so the page reads them from the same
        // database.
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) RuntimeEnvironment.getApplication()).component;
        WifiSessionDao sessions = (WifiSessionDao) component.dataUsageDataSourceFactoryProvider.get().getRequestDao();
        sessions.open();
        // Two sessions of one SSID an hour before now, with 3 and 2 secured connections; the
        // page's main value is their sum, 5.
        for (int secured : new int[] {3, 2}) {
            RowValues values = new RowValues();
            values.put("ssid", "cafe");
            values.put("date", System.currentTimeMillis() - 3_600_000L);
            values.put("secured_count", secured);
            sessions.connection.insert("wifi_session_count", values);
        }
        sessions.close();

        VpnMainMoboActivity main = Robolectric.buildActivity(VpnMainMoboActivity.class, afterTheWizard()).setup().get();
        // Selected through the presenter rather than a tab, so the page opens regardless of where
        // the feature sits in the bar.
        main.getPresenter().selectFeature(FeatureType.SECUREWIFI);
        SecureWifiFragment page = (SecureWifiFragment) main.getSupportFragmentManager().findFragmentById(ViewIds.container);
        // the stats load on a thread of their own and come back to the UI thread
        for (int i = 0; i < 50 && page.mainValueText.getText().length() == 0; i++) {
            // Up to 50 rounds of 100 ms, about 5 s; an empty main value means the stats have not
            // come back yet.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("5", page.mainValueText.getText().toString());

        // and the chart pages draw the sessions of their time frames
        boolean drawn = false;
        // Up to about 10 s; drawn turns true once any chart page has a GraphicalView as its first
        // child, and |= keeps it true.
        for (int i = 0; i < 100 && !drawn; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (Object chart : page.features) {
                drawn |= ((BaseGraphFragment) chart).chartParent.getChildAt(0) instanceof GraphicalView;
            }
        }
        assertTrue(drawn);
    }

    /** The main screen as the setup wizard opens it when done. */
    private static Intent afterTheWizard() {
        // setup_wizard_done is the extra the wizard sets when it is done.
        return new Intent(RuntimeEnvironment.getApplication(), VpnMainMoboActivity.class).putExtra("setup_wizard_done", true);
    }

    /**
     * The page class each feature's tab is expected to open.
     */
    private static Class<?> pageOf(FeatureType feature) {
        switch (feature) {
            case OPTIMIZE: return OptimizeFragment.class;
            case SECUREWIFI: return SecureWifiFragment.class;
            case BONDING: return BondFragment.class;
            default: return BlockFragment.class;
        }
    }
}
