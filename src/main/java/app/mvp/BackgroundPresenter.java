package app.mvp;

/**
 * Used apply background colors to the view attached to this presenter
 *
 * @param <V> View interface that extends BackgroundView
 */
public class BackgroundPresenter<V extends BackgroundView> extends BasePresenter<V> {

    /**
     * Updates the background of the Background view
     */
    public void updateBackground() {
        String backgroundColorHex = getBrandingConfig2().getBackgroundColorHex();
        BackgroundView view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.setBackgroundColor(backgroundColorHex);
        }
    }

    /**
     * Applies the branding text colors to the attached view.
     */
    public void applyForeground() {
        // Does nothing when no view is attached.
        withView(new ColorApplyAction(this));
    }

    @Override
    public void onViewAttached() {
        // Background and text colors are reapplied every time a different view is attached.
        updateBackground();
        applyForeground();
    }
}
