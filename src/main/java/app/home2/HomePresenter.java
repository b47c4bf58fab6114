/*
 * Drives the home screen's bottom navigation, with currentPosition as the one piece of state that
 * every color getter, config lookup and back action reads. Position 0 is HOME, and position p ≥ 1
 * is the feature at index p - 1 of the configured display order, so callers convert between
 * display indexes and tab positions by adding or subtracting one. selectPosition changes that
 * state and then pushes the tab, page and toolbar colors to the view. setupToolbar2 builds or
 * hides the bottom bar whenever ToolbarPresenter sets up a new view, and back presses go through
 * closeView2, which returns to HOME before closing.
 */
package app.home2;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;

import app.cache.error.WrappedException;
import app.dimens.DrawableIds;
import app.mvp.ToolbarBackCallback;
import app.mvp.ToolbarPresenter;
import app.prefs.FeatureType;
import app.setup.model.FeatureController;

/**
 * Presenter for the home screen
 * Used to handle the bottom nav bar
 */
public class HomePresenter extends ToolbarPresenter<HomeView> {

    /**
     * isCardVisible consults this with the UI config of the current tab.
     */
    public final FeatureController homeCardPolicy;

    // 0 for home, 1 for first feature in bottom nav bar, etc
    public int currentPosition = 0;

    /**
     * @param homeCardPolicy Policy deciding whether a feature card is shown
     */
    public HomePresenter(FeatureController homeCardPolicy) {
        this.homeCardPolicy = homeCardPolicy;
    }

    @Override
    public boolean isFeatureMode() {
        // Any non-zero position is a feature tab, which also makes ToolbarPresenter show the
        // settings icon.
        return currentPosition != 0;
    }

    /** The home screen with its bottom bar is the top level. */
    @Override
    public boolean isTopLevel() {
        // Being top level makes isBackVisible return false.
        return true;
    }

    @Override
    public boolean isAppBarInfoShown() {
        return !currentFeatureConfig().isHideAppBarInfo();
    }

    @Override
    public boolean isCardVisible() {
        FeatureUIConfig.BaseFeatureUIConfig config = currentFeatureConfig();
        return homeCardPolicy.isFeatureEnabled(config);
    }

    /**
     * currentPosition 0 maps straight to HOME rather than going through featureAtPosition, which
     * would ask for display index -1. A lookup failure is rethrown as IllegalStateException naming
     * the position, so a position past the configured features stops here.
     */
    public final FeatureUIConfig.BaseFeatureUIConfig currentFeatureConfig() {
        FeatureUIConfig featureUIConfig = getGlobalConfig().getFeatureUI();
        FeatureUIConfig.BaseFeatureUIConfig config;
        FeatureType feature = currentPosition == 0 ? FeatureType.HOME : featureAtPosition(currentPosition);
        try {
            config = featureUIConfig.getConfig(feature);
        }
        catch (WrappedException e) {
            throw new IllegalStateException("Invalid " + "currentPosition=" + currentPosition);
        }
        return config;
    }

    /**
     * @param position Tab position, 0 being HOME
     * @return Feature at position
     */
    public final FeatureType featureAtPosition(int position) {
        // Converts a tab position to a display index: position 2 reads index 1, the second feature
        // in display order.
        return getGlobalConfig().getFeatureUI().getFeatureAtPosition(position - 1);
    }

    public final boolean isHomeOnly() {
        return getGlobalConfig().getFeatureUI().isShowAsHomeOnly();
    }

    /**
     * Selects a given feature tab
     * @param position Index of the feature in the display order
     */
    public void selectFeatureTab(int position, boolean automatic) {
        // In home-only mode there are no tabs, so tab selection is ignored.
        if (isHomeOnly()) {
            return;
        }
        // Add 1 to position since tab position 0 is HOME
        FeatureType feature = featureAtPosition(position + 1);
        // Worked example: display index 0 becomes tab 1, and featureAtPosition subtracts one again
        // to read index 0. currentPosition is not changed here. The view is only told the graph
        // option (0 when automatic, 1 otherwise) and the tab, with its effect enabled.
        HomeView view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.setFeatureGraphOption(feature, automatic ? 0 : 1);
        }
        view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.setBottomBarTabPosition(position + 1, true);
        }
    }

    public boolean selectFeature(FeatureType feature) {
        if (feature == FeatureType.HOME) {
            selectPosition(0);
            return true;
        }
        else {
            int position = getGlobalConfig().getFeatureUI().getFeaturePosition(feature);
            // -1 if the feature isn't shown
            if (position != -1) {
                // Add 1 since 0 is reserved for HOME
                selectPosition(position + 1);
                return true;
            }
        }
        return false;
    }

    public void selectPosition(int position) {
        // currentPosition must be set first because getTitleBackgroundColor and
        // getLineDividerColor, read below, branch on it. Setting it later would paint the toolbar
        // with the previous tab's colors.
        currentPosition = position;
        HomeView view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.setBottomBarTabPosition(currentPosition, false);
        }
        showFeaturePage(currentPosition);

        view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.setupToolbar(getTitleBackgroundColor(), getSecondaryTitleTextColor());
        }
        view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.setLineBreakColor(getLineDividerColor());
        }
        view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            // The back button gets a ToolbarBackCallback, so pressing it calls closeView2 on this
            // presenter.
            view.updateToolbarBackButton(DrawableIds.ic_action_back_thin_black, getTitleBackgroundColor(),
                    getSecondaryTitleTextColor(), new ToolbarBackCallback(this));
        }
    }

    public final void showFeaturePage(int position) {
        FeatureType featureType = position == 0 ? FeatureType.HOME : featureAtPosition(position);
        HomeView view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.setCurrentFeaturePage(position, featureType);
        }
    }

    @Override
    public String getLineDividerColor() {
        // On HOME the divider uses the home logo background color; feature tabs fall back to
        // ToolbarPresenter's foreground divider color.
        return currentPosition == 0 ? getBrandingConfig2().getHomeLogoBackgroundColorHex() :
                super.getLineDividerColor();
    }

    @Override
    public String getTitleBackgroundColor() {
        // The same HOME-versus-feature split applies to the title bar background.
        return currentPosition == 0 ? getBrandingConfig2().getHomeTitleBackgroundColorHex() : super.getTitleBackgroundColor();
    }

    @Override
    public void closeView2() {
        // From a feature tab, back returns to HOME through selectPosition(0) instead of closing;
        // the view only closes from HOME.
        if (currentPosition != 0) {
            selectPosition(0);
            return;
        }

        super.closeView2();
    }

    @Override
    public void setupToolbar2() {
        // The parent applies toolbar colors and background first, using this class's
        // position-aware color overrides.
        super.setupToolbar2();

        GlobalConfig globalConfig = getGlobalConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        // Hide the bottom bar when only HOME is shown
        if (isHomeOnly()) {
            HomeView view = viewRef != null ? viewRef.get() : null;
            if (view != null) {
                view.setBottomBarVisible(false);
            }
        }
        else {
            HomeView view = viewRef != null ? viewRef.get() : null;
            if (view != null) {
                view.setBottomBarVisible(true);
            }
            // Setup feature tabs for bottom nav bar
            view = viewRef != null ? viewRef.get() : null;
            if (view != null) {
                // Tabs follow the display order list, and the HOME tab is labelled with the
                // localized home string.
                view.setupBottomNav(globalConfig.getFeatureUI().getDisplayOrderAsUIFeatureList(),
                        brandingConfig.getTabBarBackgroundColorHex(),
                        brandingConfig.getTabBarActiveColorHex(),
                        brandingConfig.getTabBarInactiveColorHex(),
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.home.name()));
            }
        }
        // Render bottom nav bar current position
        showFeaturePage(currentPosition);
    }
}
