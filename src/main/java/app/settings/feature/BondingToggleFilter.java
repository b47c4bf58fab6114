/*
 * Answers, for a requested bonding state, whether it may be true. func returns true only when the
 * request is true and the connection controller reports active. When the request is true but the
 * controller is inactive, it hands a BondingUnsupportedAction to presenter.withView and returns
 * false. FeatureToggleListener and BondingToggleListener pass it to setWifiBonding.
 */
package app.settings.feature;

import app.cache.forwarding.ConnectionController;
import app.di.ProxyController;
import app.prefs.Transform;

public class BondingToggleFilter implements Transform {

    public final FeaturesPresenter presenter;
    public final ConnectionController preferences;
    public final ProxyController settings;

    public BondingToggleFilter(FeaturesPresenter presenter, ConnectionController preferences, ProxyController settings) {
        this.presenter = presenter;
        this.preferences = preferences;
        this.settings = settings;
    }

    @Override public Object func(Object data) {
        // The cast unboxes a Boolean, so a null or non-Boolean input throws.
        boolean oData = (boolean) data;
        if (!oData) {
            return false;
        }

        // Bonding can't be turned on here: tell the user and keep it off
        if (!preferences.isActive()) {
            presenter.withView(new BondingUnsupportedAction(this, settings));
            return false;
        }
        return true;
    }
}
