/*
 * Sets the card icon to a fixed bottom-bar drawable, tinted with the branding icon colour that the
 * LanriLixPresenter returns when bind runs.
 */
package app.evnotra.ui;

import app.dimens.DrawableIds;
import app.mvp.Presenter;

final class LanriLixIconBinder implements Presenter.Callback<EvnoTraView> {

    private final LanriLixPresenter presenter;

    LanriLixIconBinder(final LanriLixPresenter presenter) {

        this.presenter = presenter;
    }

    @Override
    public void bind(final EvnoTraView view) {

        ((EvnoTraFragment) view).setIconAndTint(DrawableIds.ic_bottom_bar_wifi_boost_black, presenter.getBrandingConfig2().getEvnoTraIconColHex());
    }
}
