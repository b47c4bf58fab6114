/*
 * Writes the title that FeatureUIConfig gives for FeatureType.BONDING into the card's title view.
 * The title is looked up on each bind, and the shared INSTANCE holds no state.
 */
package app.evnotra.ui;

import com.velledex.common.config.FeatureUIConfig;

import app.mvp.Presenter;
import app.prefs.FeatureType;

final class BondingTitleBinder implements Presenter.Callback<EvnoTraView> {

    static final BondingTitleBinder INSTANCE = new BondingTitleBinder();

    private BondingTitleBinder() {

    }

    @Override
    public void bind(final EvnoTraView view) {

        String title = FeatureUIConfig.getFeatureTitle(FeatureType.BONDING);
        ((EvnoTraFragment) view).titleView.setText(title);
    }
}
