/*
 * Writes the title that FeatureUIConfig gives for FeatureType.SECUREWIFI into the card's title
 * view. The single stateless INSTANCE is shared, and the title is read on each bind.
 */
package app.evnotra.ui;

import com.velledex.common.config.FeatureUIConfig;

import app.mvp.Presenter;
import app.prefs.FeatureType;

final class SecureWifiTitleBinder implements Presenter.Callback<EvnoTraView> {

    static final SecureWifiTitleBinder INSTANCE = new SecureWifiTitleBinder();

    private SecureWifiTitleBinder() {

    }

    @Override
    public void bind(final EvnoTraView view) {

        String title = FeatureUIConfig.getFeatureTitle(FeatureType.SECUREWIFI);
        ((EvnoTraFragment) view).titleView.setText(title);
    }
}
