package app.mvp;

import app.prefs.ResultCallback;

/**
 * Handler for back button presses
 */
public final class ToolbarBackCallback implements ResultCallback {
    /**
     * Presenter to close out when back button gets pressed
     */
    public final ToolbarPresenter presenter;

    /**
     * The argument is ignored. A back press always defers to closeView2.
     */
    @Override
    public final void callback(Object arg) {
        presenter.closeView2();
    }

    public ToolbarBackCallback(ToolbarPresenter presenter) {
        this.presenter = presenter;
    }
}
