/*
 * Hosts the home screen: a bottom navigation bar whose tabs are Home plus one tab per known
 * feature in display order, and a container into which HomeFragment or one of four feature
 * fragments is swapped. HomePresenter drives the screen through the HomeView callbacks (bar setup,
 * page switches, colors, focus and tooltips), while tab taps, HomeFragment feature events and
 * hardware keys are passed back to the presenter. Alt combinations act as shortcuts; holding Alt
 * shows a hint tooltip over each tab and releasing it closes them. The selected tab index is saved
 * in the state bundle under "tab" and replayed through the presenter on creation.
 */
package com.velledex.cacheengine.app.main;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.app.main.more.DevOptionsActivity;
import com.velledex.cacheengine.widget.ChromeAwareViewTooltip;
import com.velledex.common.config.FeatureUIConfig;

import app.account.match.ProxyService;
import f.g.q.client.ClientInfo;
import app.setup.model.FeatureController;
import f.g.q.j.session.SessionManager;
import app.prefs.EventSink;
import app.prefs.FeatureType;
import app.prefs.PreferencesApi;
import app.prefs.TrialManager;
import app.logging.LoggerProvider;
import app.di.ProxyController;
import app.home2.HomePresenter;
import app.home2.HomeView;
import app.home.branding.HomeFragment;
import app.feature.listener.FeatureListener;
import app.blocking.BlockFragment;
import app.bonding.BondFragment;
import app.core.ui.features.screens.secondary.optimize.OptimizeFragment;
import app.feature.secondary.SecondaryFeatureFragment;
import app.secure.wifi.SecureWifiFragment;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProblemReportSender;
import app.cache.manager.ProxyStateListener;
import app.core.resources.R;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.SettingsReader;
import app.util.StringUtils;
import app.sps.auth.SpsAuthApi;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class MainMoboActivity extends BaseToolbarActivity<HomeView, HomePresenter> implements HomeView, FeatureListener {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(MainMoboActivity.class.getSimpleName());
    /**
     * Sizes passed straight to the tooltip view's corner and arrow setters in showTooltip.
     */
    private static final int TOOLTIP_CORNER_RADIUS = 10;
    private static final int TOOLTIP_ARROW_HEIGHT = 15;
    private static final int TOOLTIP_ARROW_WIDTH = 15;
    /**
     * When any feature title is longer than this many characters, setupBottomNav switches every
     * tab to the smaller title sizes; a 13-character title triggers it, a 12-character one does
     * not.
     */
    private static final int FEATURE_NAME_LONG_LEN = 12;

    @Inject
    public ClientInfo clientContext;

    @Inject
    public PreferencesApi moboSharedPrefs;
    @Inject
    public SessionManager objectStoreManager;

    @Inject
    public TrialManager trialUtils;
    @Inject
    public ProxyService authManager;
    @Inject
    public SpsAuthApi casClientState;
    @Inject
    public EventSink gpsLocation;
    @Inject
    public ProblemReportSender problemReporterSubmitter;
    @Inject
    public NetworkStateController serviceManagerState;
    @Inject
    public ProxyStateListener platformRestrictions;
    @Inject
    public SettingsReader telephonyManager;
    @Inject
    public ProblemReportBackend problemReportHelper;
    @Inject
    public FeatureController uiStatus;
    @Inject
    public ProxyController featureManager;
    @Inject
    public ProblemReportBackend prHelper;


    /**
     * One instance per feature, created with the activity and reused on every switch, so fields
     * set on them, such as pendingTab, stay in place between visits.
     */
    private final SecondaryFeatureFragment<?, ?> fragmentOptimize = new OptimizeFragment();
    private final SecondaryFeatureFragment<?, ?> fragmentSecure = new SecureWifiFragment();
    private final SecondaryFeatureFragment<?, ?> fragmentBond = new BondFragment();
    private final SecondaryFeatureFragment<?, ?> fragmentBlock = new BlockFragment();

    /**
     * Full-screen cover, toggled by showScreenCover and hideScreenCover and painted the same color
     * as the root view.
     */
    private View vCover;

    private AHBottomNavigation bottomNavigation;
    private View rootView;

    private HomeFragment homeFragment;
    /**
     * Last feature fragment shown; it is not reset when Home is shown, so onResume still calls it
     * then.
     */
    private SecondaryFeatureFragment<?, ?> currentFragment = null;

    /**
     * Open hint tooltips indexed by bottom-nav position; a null slot means no tooltip is shown
     * over that tab.
     */
    private ChromeAwareViewTooltip.ChromeAwareTooltipView[] tooltips = new ChromeAwareViewTooltip.ChromeAwareTooltipView[5];

    @Override
    public HomePresenter createPresenter() {
        return new HomePresenter(uiStatus);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        rootView = findViewById(R.id.root);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        vCover = findViewById(R.id.v_cover);
    }

    @Override
    public void goToDevOptions() {
        startActivity(new Intent(this, DevOptionsActivity.class));
    }

    @Override
    public void onCreate(Bundle in) {
        super.onCreate(in);
        // Either branch points HomeFragment's featureEventSink at this activity, so the fragment
        // reports feature events here.
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            homeFragment.featureEventSink = this;
        } else {
            homeFragment.featureEventSink = this;
        }

        if (in != null) {
            // -1 marks a bundle without a saved tab; any other value is replayed through the
            // presenter, which then restores the selection through the view callbacks.
            final int tab = in.getInt("tab", -1);

            if (tab != -1) {
                getPresenter().selectPosition(tab);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentFragment != null) {
            // Calls the last feature fragment's onResume directly, even when Home is on screen.
            currentFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        // Tooltips are closed before pausing, since the Alt key-up that would normally close them
        // may not reach this activity once it is no longer in front.
        hideBottomNavFeatureTooltips();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Same key and index space that onCreate reads back and hands to selectPosition.
        out.putInt("tab", bottomNavigation.getCurrentItem());
    }

    @Override
    public void onFeatureClicked(int position, boolean enable) {
        getPresenter().selectFeatureTab(position, enable);
    }

    @Override
    public void onFeatureRequestFocus(final int position, boolean enable) {
        // Goes through the presenter's current view instead of calling setFeatureFocus directly,
        // so nothing happens while the presenter has no view attached.
        HomeView view = getPresenter().getView();
        if (view != null) {
            view.setFeatureFocus(position);
        }
    }

    @Override
    public void setHomeFeatureCardPosition(final int position) {
        if (homeFragment == null) {
            return;
        }

        // The pager can still be null before HomeFragment has built its views; the position is
        // then stored on the fragment instead of being dropped.
        ViewPager pager = homeFragment.featurePager;
        if (pager == null) {
            //postpone until pager is ready
            homeFragment.pendingPosition = position;
        } else {
            pager.setCurrentItem(position);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Any key left unhandled falls through to the superclass; the Alt+letter cases take
        // handled from selectFeature's result, so a shortcut the presenter rejects still gets
        // default handling.
        boolean handled = false;
        HomeView view;
        switch (keyCode) {
            // D-pad left and right move the home feature pager and are always consumed, even when
            // no view is attached.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                view = getPresenter().getView();
                if (view != null) {
                    view.focusPreviousFeature();
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                view = getPresenter().getView();
                if (view != null) {
                    view.focusNextFeature();
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT: {
                HomePresenter presenter = getPresenter();
                // Hints are built the same way setupBottomNav builds tabs: Home first, then one
                // per known feature in display order, with HOME and other types skipped. So index
                // i lines up with tab i; order [OPTIMIZE, SECUREWIFI] gives the home, optimize and
                // secure wifi hints for positions 0, 1 and 2.
                List<FeatureType> features = presenter.getGlobalConfig().getFeatureUI().getDisplayOrderAsUIFeatureList();

                ArrayList<Integer> tips = new ArrayList<>();
                tips.add(R.string.home_hot_key);

                for (FeatureType feature : features) {
                    switch (feature) {
                        case SECUREWIFI:
                            tips.add(R.string.secure_wifi_hot_key);
                            break;
                        case OPTIMIZE:
                            tips.add(R.string.optimize_hot_key);
                            break;
                        case SAFEWEB:
                            tips.add(R.string.safe_web_hot_key);
                            break;
                        case BONDING:
                            tips.add(R.string.bonding_hot_key);
                            break;
                        case HOME:
                        default:
                            break;
                    }
                }

                view = presenter.getView();
                if (view != null) {
                    // Key repeat while Alt is held calls this again; showBottomNavFeatureTooltips
                    // leaves slots that are already open alone.
                    view.showBottomNavFeatureTooltips(tips, presenter.getBrandingConfig2().getForegroundColorHex(), presenter.getBrandingConfig2().getBackgroundColorHex());
                }

                handled = true;
                break;
            }
            case KeyEvent.KEYCODE_H:
                if (event.isAltPressed()) {
                    handled = getPresenter().selectFeature(FeatureType.HOME);
                }
                break;
            case KeyEvent.KEYCODE_W:
                if (event.isAltPressed()) {
                    handled = getPresenter().selectFeature(FeatureType.SECUREWIFI);
                }
                break;
            case KeyEvent.KEYCODE_O:
                if (event.isAltPressed()) {
                    handled = getPresenter().selectFeature(FeatureType.OPTIMIZE);
                }
                break;
            case KeyEvent.KEYCODE_P:
                if(event.isAltPressed()){
                    handled = getPresenter().selectFeature(FeatureType.SAFEWEB);
                }
                break;
            case KeyEvent.KEYCODE_M:
                if (event.isAltPressed()) {
                    // Alt+M opens the More screen without any condition and always consumes the
                    // key.
                    getPresenter().goToMore();
                    handled = true;
                }
                break;
            case KeyEvent.KEYCODE_B:
                if (event.isAltPressed()) {
                    handled = (getPresenter().selectFeature(FeatureType.BONDING));
                }
                break;
            case KeyEvent.KEYCODE_I:
                if (event.isAltPressed()) {
                    HomePresenter presenter = getPresenter();
                    FeatureType feature = getCurrentFeature();
                    if (presenter.currentFeatureConfig().isHideAppBarInfo() == false) {
                        presenter.openFeatureWebsite(feature);
                        handled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_S:
                if (event.isAltPressed()) {
                    HomePresenter presenter = getPresenter();
                    FeatureType feature = getCurrentFeature();
                    // Alt+S opens settings only when the home card policy reports the current
                    // feature as enabled.
                    if (presenter.homeCardPolicy.isFeatureEnabled(presenter.currentFeatureConfig())) {
                        presenter.openSettings(feature);
                        handled = true;
                    }
                }
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        // Releasing either Alt key closes all hint tooltips and always consumes the event; other
        // keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                HomeView view = getPresenter().getView();
                if (view != null) {
                    view.hideBottomNavFeatureTooltips();
                }
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void focusPreviousFeature() {
        // The page index is clamped at 0, so pressing left on the first card stays on it.
        homeFragment.selectPage(Math.max(0, homeFragment.featurePager.getCurrentItem() - 1));
    }

    @Override
    public void focusNextFeature() {
        // Mirror of focusPreviousFeature, with the adapter's getCount() as the upper bound.
        homeFragment.selectPage(Math.min(homeFragment.adapter.getCount(), homeFragment.featurePager.getCurrentItem() + 1));
    }

    @Override
    public void setFeatureFocus(int position) {
        // Scrolls to the card with the pager's smooth-scroll animation.
        homeFragment.featurePager.setCurrentItem(position, true);
    }

    @Override
    public void setupBottomNav(List<FeatureType> featuresInOrder, String mainColor, String accentColor, String inactiveColor, String homeLabel) {

        // The bar is rebuilt from scratch, so repeated setup calls do not stack tabs.
        bottomNavigation.removeAllItems();

        //create home tab
        AHBottomNavigationItem home = new AHBottomNavigationItem(homeLabel, R.drawable.ic_home_black);

        // Only the Home tab gets a per-item color; feature tabs rely on the accent and inactive
        // colors set below.
        home.setColor(Color.parseColor(accentColor));
        bottomNavigation.addItem(home);

        int longestTitle = 0;
        for (FeatureType feature : featuresInOrder) {
            // nameForItem stays null for HOME and unlisted types, which add no tab and count as
            // length 0 toward longestTitle.
            String nameForItem = null;
            AHBottomNavigationItem item = null;
            switch (feature) {
                case SECUREWIFI:
                    nameForItem = FeatureUIConfig.getFeatureTitle(FeatureType.SECUREWIFI);
                    item = new AHBottomNavigationItem(nameForItem, R.drawable.ic_bottom_bar_secure_wifi_black);
                    break;
                case OPTIMIZE:
                    nameForItem = FeatureUIConfig.getFeatureTitle(FeatureType.OPTIMIZE);
                    item = new AHBottomNavigationItem(nameForItem, R.drawable.ic_bottom_bar_optimize_black);
                    break;
                case BONDING:
                    nameForItem = FeatureUIConfig.getFeatureTitle(FeatureType.BONDING);
                    item = new AHBottomNavigationItem(nameForItem, R.drawable.ic_bottom_bar_wifi_boost_black);
                    break;
                case SAFEWEB:
                    nameForItem = FeatureUIConfig.getFeatureTitle(FeatureType.SAFEWEB);
                    item = new AHBottomNavigationItem(nameForItem, R.drawable.ic_bottom_bar_block_black);
                default:
                    break;
            }

            if(item != null){
                bottomNavigation.addItem(item);
            }

            int itemTitleLen = (nameForItem == null) ? 0 : nameForItem.length();
            if (itemTitleLen > longestTitle) {
                longestTitle = itemTitleLen;
            }
        }

        // Both dimensions are read in pixels and passed through applyDimension with
        // COMPLEX_UNIT_PX, which returns them unchanged.
        if (longestTitle > FEATURE_NAME_LONG_LEN) {
            float titleActive = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bottom_bar_txt_active_small), getResources().getDisplayMetrics());
            float titleInactive = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bottom_bar_txt_inactive_small), getResources().getDisplayMetrics());
            bottomNavigation.setTitleTextSize(titleActive, titleInactive);
        }


        bottomNavigation.setDefaultBackgroundColor(Color.parseColor(mainColor));
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setAccentColor(Color.parseColor(accentColor));
        bottomNavigation.setInactiveColor(Color.parseColor(inactiveColor));

        // Force to tint the drawable (useful for font with icon for example)
        bottomNavigation.setForceTint(true);

        bottomNavigation.setTranslucentNavigationEnabled(true);

        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // Each rebuild leaves Home, at position 0, selected.
        bottomNavigation.setCurrentItem(0);

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {

            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Tapping the tab that is already selected does nothing; returning true lets the
                // bar accept the selection.
                if (!wasSelected) {
                    getPresenter().selectPosition(position);
                }

                return true;
            }
        });

        bottomNavigation.setOnNavigationPositionListener(new AHBottomNavigation.OnNavigationPositionListener() {
            @Override
            public void onPositionChange(int y) {
            }
        });
    }

    @Override
    public void setBackgroundColor(String hex) {
        // Does nothing until bindViews has found both views; the cover gets the same color as the
        // root.
        if (rootView != null && vCover != null) {
            int nColor = Color.parseColor(hex);
            rootView.setBackgroundColor(nColor);
            vCover.setBackgroundColor(nColor);
        }
    }

    @Override
    public void showBottomNavFeatureTooltips(List<Integer> tooltips, String fgColor, String bgColor) {
        // Tooltip i is anchored to tab view i, and a slot that already holds a tooltip is left
        // alone, so repeated Alt presses do not stack them. By showTooltip's parameter order,
        // bgColor becomes the text color and fgColor the bubble color.
        for (int i = 0; i < tooltips.size(); i++) {
            View view = bottomNavigation.getViewAtPosition(i);
            if (view != null && this.tooltips[i] == null) {
                this.tooltips[i] = showTooltip(view, getString(tooltips.get(i)), bgColor, fgColor);
            }
        }
    }

    @Override
    public void hideBottomNavFeatureTooltips() {
        // All slots are walked, not only the filled ones, so this works whether or not any tooltip
        // is open.
        for (int i = 0; i < tooltips.length; i++) {
            // clear tooltips if set
            if (tooltips[i] != null) {
                tooltips[i].close();
                tooltips[i] = null;
            }
        }
    }

    @Override
    public void closeView() {
        finish();
    }

    @Override
    public boolean showToolbarMenu() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes to the presenter instead of the default handling; the activity finishes only
        // if the presenter calls closeView.
        getPresenter().closeView2();
    }

    public void showScreenCover() {
        vCover.setVisibility(View.VISIBLE);
    }

    public void hideScreenCover() {
        vCover.setVisibility(View.GONE);
    }

    @Override
    public void setBottomBarVisible(boolean show){
        if(bottomNavigation != null) {
            bottomNavigation.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setBottomBarTabPosition(int index, boolean smoothScroll){
        bottomNavigation.setCurrentItem(index, smoothScroll);
    }

    @Override
    public void setFeatureGraphOption(FeatureType featureType, int option) {
        // Maps a feature to its fragment and stores option as that fragment's pendingTab; HOME and
        // unmapped types are ignored, and nothing is shown here.
        SecondaryFeatureFragment<?, ?> currentFeatureFrag = null;
        switch (featureType) {
            case OPTIMIZE:
                currentFeatureFrag = fragmentOptimize;
                break;
            case SECUREWIFI:
                currentFeatureFrag = fragmentSecure;
                break;
            case BONDING:
                currentFeatureFrag = fragmentBond;
                break;
            case SAFEWEB:
                currentFeatureFrag = fragmentBlock;
                break;
            case HOME:
            default:
                break;
        }

        if (currentFeatureFrag != null) {
            currentFeatureFrag.pendingTab = option;
        }
    }

    @Override
    public void setCurrentFeaturePage(int position, FeatureType type) {
        // The feature is recorded before the fragment switch and before the title is set.
        currentFeature = type;
        if (FeatureType.HOME.equals(type)) {
            // Home shows an empty toolbar title.
            setTitle("");

            changeFragment(homeFragment);
        } else {
            setTitle(FeatureUIConfig.getFeatureTitle(type));

            if (currentFeature == FeatureType.OPTIMIZE) {
                currentFragment = fragmentOptimize;
            } else if (currentFeature == FeatureType.SECUREWIFI) {
                currentFragment = fragmentSecure;
            } else if (currentFeature == FeatureType.BONDING) {
                currentFragment = fragmentBond;
            } else if (currentFeature == FeatureType.SAFEWEB){
                currentFragment = fragmentBlock;
            }

            // For a type outside the four mapped ones, currentFragment is not reassigned; if no
            // feature page has been shown yet it is still null and the switch is skipped.
            if(currentFragment == null) {
                return;
            }

            changeFragment(currentFragment);
        }
    }

    /**
     * commitNow replaces the container's content synchronously, so the fragment is attached when
     * this returns; commitNow cannot be used with a back-stack entry, so the transaction disallows
     * one.
     */
    private void changeFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .disallowAddToBackStack()
                .replace(R.id.container, fragment, null)
                .commitNow();
    }

    private ChromeAwareViewTooltip.ChromeAwareTooltipView showTooltip(View view, String text, String textColor, String tooltipColor) {
        // Empty hint text yields no tooltip and leaves the slot null, so a later Alt press tries
        // that tab again.
        if(StringUtils.isEmpty(text)) {
            return null;
        }

        // find the activity behind this context
        Activity activity = null;
        Context currentContext = this;
        // Unwraps ContextWrapper layers until an Activity is found; because this activity is
        // itself both a ContextWrapper and an Activity, the loop stops on its first pass.
        while (currentContext instanceof ContextWrapper) {
            if (currentContext instanceof Activity) {
                activity = (Activity) currentContext;
                break;
            }
            currentContext = ((ContextWrapper) currentContext).getBaseContext();
        }

        ChromeAwareViewTooltip.TooltipContext tooltip =  new ChromeAwareViewTooltip.TooltipContext(activity);

        ChromeAwareViewTooltip tip = new ChromeAwareViewTooltip(tooltip, view);
        // Set to stay up (no auto-hide, zero duration) and to close when clicked; otherwise
        // hideBottomNavFeatureTooltips closes it.
        tip.tooltipView.setAutoHide(false);
        tip.tooltipView.setDuration(0L);
        tip.tooltipView.setClickToHide(true);
        tip.tooltipView.setAlign(ChromeAwareViewTooltip.Align.CENTER);
        tip.tooltipView.setPosition(ChromeAwareViewTooltip.Position.TOP);
        tip.tooltipView.setText(text);
        tip.tooltipView.setTextColor(Color.parseColor(textColor));
        tip.tooltipView.setColor(Color.parseColor(tooltipColor));
        tip.tooltipView.setCorner(TOOLTIP_CORNER_RADIUS);
        tip.tooltipView.setArrowWidth(TOOLTIP_ARROW_WIDTH);
        tip.tooltipView.setArrowHeight(TOOLTIP_ARROW_HEIGHT);

        // The returned view is what the caller keeps in the tooltips array and later calls close()
        // on.
        return tip.show();
    }
}
