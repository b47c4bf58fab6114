/*
 * Fills the card's main label with the localized bondSessionsBoostedShort text and leaves the main
 * value and units views untouched. It holds no state, so the single INSTANCE is shared.
 */
package app.evnotra.ui;

import com.velledex.common.config.LocalizedTextConfig;

import app.mvp.Presenter;

final class BondBoostedLabelBinder implements Presenter.Callback<EvnoTraView> {

    static final BondBoostedLabelBinder INSTANCE = new BondBoostedLabelBinder();

    private BondBoostedLabelBinder() {

    }

    @Override
    public void bind(final EvnoTraView view) {

        String bondSessionsBoostedShort = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondSessionsBoostedShort.name());
        ((EvnoTraFragment) view).mainLabelView.setText(bondSessionsBoostedShort);

    }
}
