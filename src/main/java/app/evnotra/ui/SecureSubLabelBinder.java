/*
 * A stateless binder that sets the card's sub label to the localized secureFeatureSubLabel string,
 * fetched on each bind. One shared INSTANCE serves all views, and it expects an EvnoTraFragment.
 */
package app.evnotra.ui;

import com.velledex.common.config.LocalizedTextConfig;

import app.mvp.Presenter;

final class SecureSubLabelBinder implements Presenter.Callback<EvnoTraView> {

    static final SecureSubLabelBinder INSTANCE = new SecureSubLabelBinder();

    private SecureSubLabelBinder() {

    }

    @Override
    public void bind(final EvnoTraView view) {

        String secureFeatureSubLabel = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureFeatureSubLabel.name());
        ((EvnoTraFragment) view).subLabelView.setText(secureFeatureSubLabel);
    }
}
