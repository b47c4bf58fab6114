/*
 * Puts the title that FeatureUIConfig gives for FeatureType.SAFEWEB into the card's title view.
 * The single stateless INSTANCE is shared by every card that binds it.
 */
package app.evnotra.ui;

import com.velledex.common.config.FeatureUIConfig;

import app.mvp.Presenter;
import app.prefs.FeatureType;

final class SafeWebTitleBinder implements Presenter.Callback<EvnoTraView> {

    static final SafeWebTitleBinder INSTANCE = new SafeWebTitleBinder();

    private SafeWebTitleBinder() {

    }

    @Override
    public void bind(final EvnoTraView view) {

        String title = FeatureUIConfig.getFeatureTitle(FeatureType.SAFEWEB);
        ((EvnoTraFragment) view).titleView.setText(title);
    }
}
