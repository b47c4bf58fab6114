/*
 * Sets the card's sub label to the localized bondPerformanceIncrease string on each bind. It is
 * stateless, so one shared INSTANCE is used, and it expects the view to be an EvnoTraFragment.
 */
package app.evnotra.ui;

import com.velledex.common.config.LocalizedTextConfig;

import app.mvp.Presenter;

final class BondPerformanceBinder implements Presenter.Callback<EvnoTraView> {

    static final BondPerformanceBinder INSTANCE = new BondPerformanceBinder();

    private BondPerformanceBinder() {

    }

    @Override
    public void bind(final EvnoTraView view) {

        String bondPerformanceIncrease = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondPerformanceIncrease.name());
        ((EvnoTraFragment) view).subLabelView.setText(bondPerformanceIncrease);
    }
}
