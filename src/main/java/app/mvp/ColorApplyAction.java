/*
 * Callback that BackgroundPresenter.applyForeground hands to withView, so it runs only while a
 * view is attached. It applies the branding foreground, main and secondary text colors as the
 * view's foreground, accent and subtext colors.
 */
package app.mvp;

/**
 * Used to apply colors to the view
 */
public final class ColorApplyAction implements Presenter.Callback2 {
    /**
     * Presenter used for foreground colors
     */
    public final BackgroundPresenter foregroundPresenter;

    @Override
    public final void apply(Object view) {
        BasePresenter presenter = foregroundPresenter;
        ((BackgroundView) view).applyTextColors(
                presenter.getBrandingConfig2().getForegroundColorHex(),
                presenter.getBrandingConfig2().getMainColorHex(),
                presenter.getBrandingConfig2().getSecondaryTextColorHex());
    }

    public ColorApplyAction(BackgroundPresenter foregroundPresenter) {
        this.foregroundPresenter = foregroundPresenter;
    }
}
