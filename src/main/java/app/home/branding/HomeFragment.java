/*
 * Hosts the home screen. It finds its widgets in bindBackground, gets its dependencies injected in
 * onCreate and hands them to a HomePresenter built in createPresenter. HomeViewBinder later fills
 * the four feature fragments, the pager adapter and the pager settings. The inner adapter serves
 * those fragments in the order the global feature UI config gives. The tooltipView field is shared
 * with FeatureTooltipClickListener, which opens and replaces tooltips, while onPause closes the
 * current one. Injected fields stay null until onCreate has run.
 */
package app.home.branding;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velledex.cacheengine.widget.ChromeAwareViewTooltip;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.ConnectionDetailsManager;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.CacheBackend;
import app.cache.usage.ResponseHandler;
import f.g.q.client.ClientInfo;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.di.ProxyController;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import app.feature.listener.FeatureListener;
import app.evnotra.ui.EvnoTraFragment;
import app.mvp.BackgroundPresenter;
import app.mvp.BaseFragment;
import app.prefs.FeatureType;
import app.prefs.PreferencesApi;
import app.setup.model.FeatureController;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;

import java.util.Objects;

import javax.inject.Inject;

public class HomeFragment extends BaseFragment implements HomeView {
    @Inject
    public PreferencesApi coordinator;

    /**
     * Closes a tooltip left open by a feature click so it does not stay on screen while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView = this.tooltipView;
        if (tooltipView != null) {
            tooltipView.close();
        }
    }

    public View statusArea;
    public RelativeLayout logoLayout;
    /**
     * Last tooltip shown from a feature click, or null if none has been shown.
     * FeatureTooltipClickListener writes it and closes it, and onPause closes it too.
     */
    public ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView;
    public ImageView logoImage;
    public ImageView featureStatusImage0;
    public ImageView featureStatusImage1;
    public ImageView featureStatusImage2;
    public ImageView featureStatusImage3;
    public ViewPager featurePager;
    public TextView generalStatusText;
    public TextView featureStatusName0;
    public TextView featureStatusName1;
    public TextView featureStatusName2;
    public TextView featureStatusName3;
    /**
     * HomeViewBinder creates these four pages and FeaturePagerAdapter.getItem returns them, so
     * they must be set before the pager asks for pages.
     */
    public EvnoTraFragment optimizeFeature;
    public EvnoTraFragment secureWifiFeature;
    public EvnoTraFragment bondingFeature;
    public EvnoTraFragment safeWebFeature;
    public FeaturePagerAdapter adapter;
    public FeatureListener featureEventSink;
    public View lineBreakStatuses;
    public View lineBreakLogo;
    public View featureStatusSeparator1;
    public View featureStatusSeparator2;
    public View featureStatusSeparator3;

    /**
     * Looks up each widget once from the inflated layout; later code reads these fields instead of
     * calling findViewById again.
     */
    @Override
    public void bindBackground(View view) {
        super.bindBackground(view);
        this.generalStatusText = (TextView) view.findViewById(ViewIds.txt_general_status);
        this.logoImage = (ImageView) view.findViewById(ViewIds.logo);
        this.logoLayout = (RelativeLayout) view.findViewById(ViewIds.logo_layout);
        this.featurePager = (ViewPager) view.findViewById(ViewIds.view_pager);
        this.statusArea = view.findViewById(ViewIds.vStatusArea);
        this.featureStatusName0 = (TextView) view.findViewById(ViewIds.feature_status_name_0);
        this.featureStatusName1 = (TextView) view.findViewById(ViewIds.feature_status_name_1);
        this.featureStatusName2 = (TextView) view.findViewById(ViewIds.feature_status_name_2);
        this.featureStatusName3 = (TextView) view.findViewById(ViewIds.feature_status_name_3);
        this.featureStatusImage0 = (ImageView) view.findViewById(ViewIds.feature_status_img_0);
        this.featureStatusImage1 = (ImageView) view.findViewById(ViewIds.feature_status_img_1);
        this.featureStatusImage2 = (ImageView) view.findViewById(ViewIds.feature_status_img_2);
        this.featureStatusImage3 = (ImageView) view.findViewById(ViewIds.feature_status_img_3);
        this.featureStatusSeparator1 = view.findViewById(ViewIds.v_feature_status_img_1);
        this.featureStatusSeparator2 = view.findViewById(ViewIds.v_feature_status_img_2);
        this.featureStatusSeparator3 = view.findViewById(ViewIds.v_feature_status_img_3);
        this.lineBreakStatuses = view.findViewById(ViewIds.line_break_statuses);
        this.lineBreakLogo = view.findViewById(ViewIds.line_break_logo);
    }

    /**
     * Builds the presenter from the injected fields, so those fields must already be injected when
     * this runs.
     */
    @Override
    public BackgroundPresenter createPresenter() {
        return new HomePresenter(this.globalConfig, this.connectionMonitor, this.coordinator,
                this.userSession, this.trafficChecker, this.notificationHelper,
                this.connectionHelper, this.deviceInfo);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.fragment_home;
    }

    /**
     * Moves the pager to the given page index with a smooth scroll; the index is a pager position
     * as ordered by the feature UI config.
     */
    public void selectPage(int pageId) {
        this.featurePager.setCurrentItem(pageId, true);
    }

    @Inject
    public ProxyController globalConfig;

    @Inject
    public FeatureController connectionMonitor;

    @Inject
    public DaoProvider featureStore;

    @Inject
    public SessionProvider statsReporter;

    @Inject
    public SessionManager featureLoader;

    @Inject
    public CacheBackend settingsProvider;

    @Inject
    public ClientInfo iconResolver;

    /**
     * Injection runs after super.onCreate and needs getActivity() to be non-null, because the
     * component is obtained through the activity's application context.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppSubcomponent2 subcomponent = (AppSubcomponent2) AppContextHolder.INSTANCE
                .awaitContext(getActivity().getApplicationContext()).getComponent();
        subcomponent.injectSecureWifiHandler(this);
    }

    @Inject
    public AgentSettingsStore trafficChecker;

    @Inject
    public NetworkStateController notificationHelper;

    @Inject
    public ResponseHandler connectionHelper;

    @Inject
    public ProxyControlBase deviceInfo;

    @Inject
    public ConnectionDetailsManager userSession;

    /**
     * Page to jump to once the pager is set up, where -1 means none. HomeViewBinder applies it
     * after attaching the adapter and then resets it to -1.
     */
    public int pendingPosition = -1;

    /**
     * Serves the prebuilt feature fragments as pager pages. The page count and order are read from
     * the global feature UI config on each call rather than cached, so a config change shows up
     * once the pager asks again.
     */
    public class FeaturePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public final HomePresenter presenter;

        public FeaturePagerAdapter(androidx.fragment.app.FragmentManager fragmentManager, HomePresenter presenter) {
            super(fragmentManager);
            this.presenter = presenter;
        }

        /** Has the pager ask again for its pages, which follow the feature UI config. */
        public void clear() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The presenter is only checked for null; the count itself comes from the config.
            HomePresenter homePresenter = this.presenter;
            Objects.requireNonNull(homePresenter);
            return MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed();
        }

        /**
         * Maps a position to its feature through the config. For example, if position 1 holds
         * SECUREWIFI, it returns secureWifiFeature. Any feature other than OPTIMIZE, SECUREWIFI or
         * BONDING falls through to safeWebFeature.
         */
        @Override
        public Fragment getItem(int i) {
            FeatureType feature =
                    MoboConfigInstance.get().getGlobal().getFeatureUI().getFeatureAtPosition(i);
            if (feature == FeatureType.OPTIMIZE) {
                return HomeFragment.this.optimizeFeature;
            } else if (feature == FeatureType.SECUREWIFI) {
                return HomeFragment.this.secureWifiFeature;
            } else {
                if (feature == FeatureType.BONDING) {
                    return HomeFragment.this.bondingFeature;
                } else {
                    return HomeFragment.this.safeWebFeature;
                }
            }
        }
    }
}
