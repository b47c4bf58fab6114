/*
 * A stateless binder that puts the localized blockSubLabel string into the card's sub label. The
 * string is read fresh on each bind, and one shared INSTANCE is used.
 */
package app.evnotra.ui;

import com.velledex.common.config.LocalizedTextConfig;

import app.mvp.Presenter;

final class BlockSubLabelBinder implements Presenter.Callback<EvnoTraView> {

    static final BlockSubLabelBinder INSTANCE = new BlockSubLabelBinder();

    private BlockSubLabelBinder() {

    }

    @Override
    public void bind(final EvnoTraView view) {

        String blockSubLabel = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockSubLabel.name());
        ((EvnoTraFragment) view).subLabelView.setText(blockSubLabel);
    }
}
