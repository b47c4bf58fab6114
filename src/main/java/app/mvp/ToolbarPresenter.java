/*
 * Base presenter for toolbar screens: its boolean hooks decide which toolbar icons show, and its
 * color getters feed setupToolbar2. Subclasses such as HomePresenter override both. Setup runs
 * from onViewAttached only when a different view arrives, and setupViewRef remembers the view last
 * set up. The navigation methods forward to the attached view and do nothing when the weak
 * reference is empty.
 */
package app.mvp;

import com.velledex.common.config.FeatureUIConfig;

import app.dimens.DrawableIds;
import app.prefs.FeatureType;

import java.lang.ref.WeakReference;

/**
 * Presenter for views that have a toolbar
 *
 * @param <V> View with toolbar functions
 */
public abstract class ToolbarPresenter<V extends ToolbarView> extends BasePresenter<V> {

    /**
     * The View the toolbar was last set up on, null before the first attach
     */
    public WeakReference<V> setupViewRef;

    /**
     * The defaults describe a plain screen: not in feature mode, with app bar info and card shown.
     */
    public boolean isFeatureMode() {
        return false;
    }

    public boolean isAppBarInfoShown() {
        return true;
    }

    public boolean isCardVisible() {
        return true;
    }

    /** A top-level page has no back arrow. */
    public boolean isTopLevel() {
        return false;
    }

    /**
     * Derived from isTopLevel, so a top-level page returns false here.
     */
    public boolean isBackVisible() {
        return !isTopLevel();
    }

    public boolean isInfoVisible() {
        return isAppBarInfoShown();
    }

    /** The settings icon opens the current feature's settings, so it shows in feature mode. */
    public boolean isSettingsVisible() {
        return isFeatureMode();
    }

    /** The menu icons take the colour of the title text they sit beside. */
    public String getIconColor() {
        return getSecondaryTitleTextColor();
    }

    /**
     * The toolbar is set up on each new view; the same view attached again keeps its setup.
     */
    @Override
    public void onViewAttached() {
        // BasePresenter.attachView already calls this only for a new view, and this comparison
        // also skips setup when both weak references hold the same object. setupViewRef is stored
        // after setupToolbar2, so it records a view only once setup has run.
        if(setupViewRef == null || setupViewRef.get() != viewRef.get()) {
            setupToolbar2();
            setupViewRef = new WeakReference<V>(viewRef.get());
        }
    }

    public String getLineDividerColor() {
        return getBrandingConfig2().getForegroundLineDividerColorHex();
    }

    public String getTitleBackgroundColor() {
        return getBrandingConfig2().getSecondaryTitleBackgroundColorHex();
    }

    public String getSecondaryTitleTextColor() {
        return getBrandingConfig2().getSecondaryTitleTextColorHex();
    }

    /**
     * HomePresenter overrides this to return to HOME first; ToolbarBackCallback calls it on back
     * presses.
     */
    public void closeView2() {
        V view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.closeView();
        }
    }

    public void setupToolbar2() {
        // Each step reads the weak reference again, so a view collected midway skips the remaining
        // calls.
        ToolbarView view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.setupToolbar(getTitleBackgroundColor(), getSecondaryTitleTextColor());
        }
        view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.setLineBreakColor(getLineDividerColor());
        }
        view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.updateToolbarBackButton(DrawableIds.ic_action_back_thin_black, getTitleBackgroundColor(), getSecondaryTitleTextColor(), new ToolbarBackCallback(this));
        }
        view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.setBackgroundColor(getBrandingConfig2().getBackgroundColorHex());
        }
    }

    public void openFeatureWebsite(FeatureType feature) {
        String displayName;
        if (feature == FeatureType.HOME) {
            // For HOME the name comes from the view's app name and is null when no view is
            // attached; other features use their configured display name.
            ToolbarView homeView = viewRef != null ? viewRef.get() : null;
            displayName = homeView == null ? null : homeView.getAppName();
        }
        else {
            displayName = FeatureUIConfig.getFeatureDisplayName(feature);
        }
        String websiteUrl = FeatureUIConfig.getFeatureWebsite(feature);
        ToolbarView view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.goToUrl(websiteUrl, displayName);
        }
    }

    public void goToMore() {
        ToolbarView view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.goToMoreActivity();
        }
    }

    public void openSettings(FeatureType feature) {
        ToolbarView view2;
        // Cases follow the declaration order of FeatureType
        switch (feature.ordinal()) {
            // Ordinals 0 to 3 each open their own settings screen, and any later ordinal falls
            // through to the general goToSettings. A null feature throws NullPointerException at
            // ordinal().
            case 0:
                view2 = viewRef != null ? viewRef.get() : null;
                if(view2!=null)
                view2.goToSecureSettings();
                break;
            case 1:
                view2 = viewRef != null ? viewRef.get() : null;
                if(view2!=null)
                view2.goToOptimizeSettings();

                break;
            case 2:
                view2 = viewRef != null ? viewRef.get() : null;
                if(view2!=null)
                view2.goToBlockSettings();
                break;
            case 3:
                view2 = viewRef != null ? viewRef.get() : null;
                if(view2!=null)
                view2.goToBondSettings();
                break;
            default:
                view2 = viewRef != null ? viewRef.get() : null;
                if(view2!=null)
                view2.goToSettings();
        }
    }
}
