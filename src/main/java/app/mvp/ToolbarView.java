package app.mvp;

import app.prefs.ResultCallback;

/**
 * Interface for toolbar views
 */
public interface ToolbarView extends MvpView {
    /**
     * The display name may be null when HOME is opened without an attached view.
     */
    void goToUrl(String websiteUrl, String displayName);

    /**
     * Gets the app name string
     * @return App name string in string resources
     */
    String getAppName();

    void closeView();

    void setupToolbar(String headerColor, String textColor);

    void setLineBreakColor(String lineBreakColor);

    /**
     * The callback runs when the back button is pressed.
     */
    void updateToolbarBackButton(int resourceId, String headerColor, String textColor, ResultCallback<?> callback);

    void goToMoreActivity();

    void goToOptimizeSettings();

    void goToBlockSettings();

    void goToSettings();

    void goToSecureSettings();

    void goToBondSettings();

    /**
     * Takes a color string as accepted by Color.parseColor.
     */
    void setBackgroundColor(String s);
}
