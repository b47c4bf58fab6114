/*
 * Confirmation callback for turning bonding off: it passes the negated value to setWifiBonding
 * with a new BondingToggleFilter, so onToggled(true) requests bonding off.
 */
package app.settings.feature;

import app.ui.callbacks.ConfirmationListener;

public class BondingToggleListener implements ConfirmationListener {

    public final FeaturesPresenter presenter;

    public BondingToggleListener(FeaturesPresenter presenter) {
        this.presenter = presenter;
    }

    @Override public void onToggled(boolean togglevalue) {
        FeaturesPresenter presenter = this.presenter;
        presenter.settings.setWifiBonding(!togglevalue, new BondingToggleFilter(presenter, presenter.featureSettings, presenter.settings));
    }
}
