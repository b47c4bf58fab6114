/*
 * Confirmation callback for the global switch that writes the negated value: onToggled(true) sets
 * the flag off, and onToggled(false) writes it on.
 */
package app.settings.feature;

import app.ui.callbacks.ConfirmationListener;

public class InverseGlobalToggleListener implements ConfirmationListener {
    public final FeaturesPresenter presenter;

    public InverseGlobalToggleListener(FeaturesPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onToggled(boolean toggleValue) {
        presenter.setEnabled(!toggleValue);
    }
}
