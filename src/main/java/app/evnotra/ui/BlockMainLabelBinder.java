/*
 * A stateless binder that writes the localized blockMainLabel text into the card's main label. It
 * keeps nothing between binds, so one shared INSTANCE serves every view.
 */
package app.evnotra.ui;

import com.velledex.common.config.LocalizedTextConfig;

import app.mvp.Presenter;

final class BlockMainLabelBinder implements Presenter.Callback<EvnoTraView> {

    static final BlockMainLabelBinder INSTANCE = new BlockMainLabelBinder();

    private BlockMainLabelBinder() {

    }

    @Override
    public void bind(final EvnoTraView view) {

        String blockMainLabel = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockMainLabel.name());
        ((EvnoTraFragment) view).mainLabelView.setText(blockMainLabel);
    }
}
