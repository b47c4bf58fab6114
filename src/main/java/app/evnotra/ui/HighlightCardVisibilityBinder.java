/*
 * Shows or hides the card's sub value, units and label together, based on the feature config's
 * hide flag.
 */
package app.evnotra.ui;

import android.view.View;

import com.velledex.common.config.FeatureUIConfig;

import app.mvp.Presenter;

final class HighlightCardVisibilityBinder implements Presenter.Callback<EvnoTraView> {

    private final FeatureUIConfig.BaseFeatureUIConfig config;

    HighlightCardVisibilityBinder(final FeatureUIConfig.BaseFeatureUIConfig config) {

        this.config = config;
    }

    @Override
    public void bind(final EvnoTraView view) {

        boolean visible = !config.isHideHighlightCardSubValue();
        final EvnoTraFragment f = (EvnoTraFragment) view;
        // GONE rather than INVISIBLE, so hidden sub rows take up no layout space.
        int visibility = visible ? View.VISIBLE : View.GONE;
        f.subValueView.setVisibility(visibility);
        f.subUnitsView.setVisibility(visibility);
        f.subLabelView.setVisibility(visibility);
    }
}
