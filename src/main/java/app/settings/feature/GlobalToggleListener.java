/*
 * Handles the global switch. Switching off while enabled asks for a confirmation titled with the
 * app name and leaves the write to InverseGlobalToggleListener. Any other change calls
 * setEnabled(true).
 */
package app.settings.feature;

import com.velledex.cacheengine.app.main.settings.SettingsActivity;

import app.ui.callbacks.ConfirmationListener;

public class GlobalToggleListener implements ToggleListener {
    public final FeaturesPresenter presenter;

    public GlobalToggleListener(FeaturesPresenter presenter) {
        this.presenter = presenter;
    }

    @Override public void onChanged(boolean toggleValue) {
        FeaturesPresenter presenter = this.presenter;
        if (presenter.isEnabled() && !toggleValue) {
            String displayName = presenter.adapterHost.getAppName();
            // Without a view, no confirmation is shown and the flag stays on.
            FeaturesView view = (FeaturesView) (presenter.viewRef != null ? presenter.viewRef.get() : null);
            if (view != null) {
                ConfirmationListener listener = new InverseGlobalToggleListener(presenter);
                ((SettingsActivity) view).showTurnOffConfirmation(displayName, listener);
            }
        } else {
            presenter.setEnabled(true);
        }
    }
}
