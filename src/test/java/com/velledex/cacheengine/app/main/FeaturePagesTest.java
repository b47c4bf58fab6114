package com.velledex.cacheengine.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velledex.cacheengine.vpn.VpnMainMoboActivity;
import com.velledex.common.config.FeatureUIConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.blocking.BlockFragment;
import app.bonding.BondFragment;
import app.chart.timeframe.ChartDataFactory;
import app.core.ui.features.screens.secondary.optimize.OptimizeFragment;
import app.dimens.ViewIds;
import app.feature.secondary.SecondaryFeatureFragment;
import app.prefs.FeatureType;
import app.secure.wifi.SecureWifiFragment;

/**
 * The features' pages of the main screen (the manifest's VpnMainMoboActivity): a tab of the bottom
 * bar opens the feature's page, titled with the feature, with one chart page per time frame; moving
 * the chart pager selects that time frame.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturePagesTest {

    @Test
    public void eachTabOpensItsFeaturePageWithItsChartsByTimeFrame() {
        VpnMainMoboActivity main = Robolectric.buildActivity(VpnMainMoboActivity.class).setup().get();
        ViewGroup bar = main.findViewById(ViewIds.bottom_navigation);
        List<FeatureType> order = main.getPresenter().getGlobalConfig().getFeatureUI().getDisplayOrderAsUIFeatureList();

        for (int i = 0; i < order.size(); i++) {
            FeatureType feature = order.get(i);
            bar.getChildAt(i + 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            SecondaryFeatureFragment<?, ?> page = (SecondaryFeatureFragment<?, ?>) main.getSupportFragmentManager().findFragmentById(ViewIds.container);
            assertEquals(pageOf(feature), page.getClass());
            assertEquals(FeatureUIConfig.getFeatureTitle(feature), ((TextView) main.findViewById(ViewIds.txt_title)).getText().toString());

            List<Integer> timeFrames = page.getPresenter().getTimeFrames();
            assertEquals(timeFrames.size(), page.viewPager.getAdapter().getCount());
            page.viewPager.setCurrentItem(timeFrames.size() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(timeFrames.get(timeFrames.size() - 1).intValue(), ChartDataFactory.defaultTimeFrame);
        }
        assertTrue(order.size() > 0);
    }

    private static Class<?> pageOf(FeatureType feature) {
        switch (feature) {
            case OPTIMIZE: return OptimizeFragment.class;
            case SECUREWIFI: return SecureWifiFragment.class;
            case BONDING: return BondFragment.class;
            default: return BlockFragment.class;
        }
    }
}
