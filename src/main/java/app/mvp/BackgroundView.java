package app.mvp;

/**
 * Interface for rendering a background for content
 */
public interface BackgroundView extends MvpView {

    /**
     * Applies text colors to the content
     *
     * @param foregroundColorHex Foreground color
     * @param accentColorHex     Accent color
     * @param subtextColorHex    Subtext color
     */
    void applyTextColors(String foregroundColorHex, String accentColorHex, String subtextColorHex);

    /**
     * Sets the background color
     *
     * @param color Color to set
     */
    void setBackgroundColor(String color);

    /**
     * Calls Activity.runOnUiThread
     * @param runnable Runnable to run on the UI thread
     */
    void runOnUi(Runnable runnable);

}
