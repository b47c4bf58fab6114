/*
 * Builds the home screen's feature pages and pager for a HomeFragment. It creates one shared
 * data-usage stats object, then makes four EvnoTraFragment pages, each with its configured
 * position, feature type and presenter. Next it builds the FeaturePagerAdapter, sizes and attaches
 * the pager, and applies any pending page.
 */
package app.home.branding;

import android.content.Context;
import android.content.res.Resources;

import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.datausage.stats.DataUsageStats;
import app.evnotra.ui.DataDoublerPresenter;
import app.evnotra.ui.EvnoTraFragment;
import app.evnotra.ui.SafeWebPresenter;
import app.evnotra.ui.SecureWifiPresenter;
import app.evnotra.ui.LanriLixPresenter;
import app.mvp.Presenter;
import app.prefs.FeatureType;

public final class HomeViewBinder implements Presenter.ViewAction {
    /**
     * The binder holds no state, so this single INSTANCE serves every call.
     */
    public static final HomeViewBinder INSTANCE = new HomeViewBinder();

    @Override
    public final void configure(Object view) {
        // The view must be a HomeFragment, or the cast throws ClassCastException; its context and
        // injected stores feed the stats object.
        final HomeFragment homeFragment = (HomeFragment) (HomeView) view;
        final Context hostActivity = homeFragment.getContext();
        final DataUsageStats dataUsageStats = UIHelper.createStats(hostActivity, homeFragment.coordinator, homeFragment.featureStore, homeFragment.statsReporter, homeFragment.featureLoader, homeFragment.settingsProvider);
        final FeatureUIConfig featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI();
        final FeatureType optimize = FeatureType.OPTIMIZE;
        // The pages are stored on the fragment before the adapter is set, because the adapter's
        // getItem returns these fields.
        homeFragment.optimizeFeature =
                EvnoTraFragment.newInstance(featureUIConfig.getFeaturePosition(optimize),
                        optimize, new DataDoublerPresenter(dataUsageStats, homeFragment.featureStore),
                        homeFragment.featureEventSink);
        final FeatureType secureWifi = FeatureType.SECUREWIFI;
        homeFragment.secureWifiFeature =
                EvnoTraFragment.newInstance(featureUIConfig.getFeaturePosition(secureWifi),
                        secureWifi, new SecureWifiPresenter(dataUsageStats, homeFragment.featureStore), homeFragment.featureEventSink);
        final FeatureType bonding = FeatureType.BONDING;
        homeFragment.bondingFeature =
                EvnoTraFragment.newInstance(featureUIConfig.getFeaturePosition(bonding),
                        bonding, new LanriLixPresenter(dataUsageStats, homeFragment.featureStore), homeFragment.featureEventSink);
        final FeatureType safeWeb = FeatureType.SAFEWEB;
        homeFragment.safeWebFeature =
                EvnoTraFragment.newInstance(featureUIConfig.getFeaturePosition(safeWeb),
                        safeWeb, new SafeWebPresenter(dataUsageStats, homeFragment.featureStore), homeFragment.featureEventSink);

        // The presenter must be a HomePresenter, or this cast throws ClassCastException.
        homeFragment.adapter = homeFragment.new FeaturePagerAdapter(homeFragment.getChildFragmentManager(), (HomePresenter) homeFragment.getPresenter());
        final Resources r = homeFragment.getResources();
        // 1dp page margin; side padding is 32dp plus that margin
        final int px1 = (int) (1.0f * r.getDisplayMetrics().density);
        final int px32 = (int) (32.0f * r.getDisplayMetrics().density);

        homeFragment.featurePager.setPageMargin(px1);
        homeFragment.featurePager.setPadding(px1 + px32, 0, px1 + px32, 0);
        homeFragment.featurePager.setAdapter(homeFragment.adapter);
        homeFragment.featurePager.setClickable(true);
        // A limit of 4 keeps up to four pages alive on each side of the current one, so with four
        // feature pages none is destroyed while swiping.
        homeFragment.featurePager.setOffscreenPageLimit(4);
        homeFragment.featurePager.addOnPageChangeListener(new PageChangeListener(homeFragment));

        // The pending jump is applied only after the adapter exists, then cleared so that it
        // happens once.
        if (homeFragment.featurePager != null && homeFragment.pendingPosition != -1) {
            homeFragment.featurePager.setCurrentItem(homeFragment.pendingPosition);
            homeFragment.pendingPosition = -1;
        }
    }
}
