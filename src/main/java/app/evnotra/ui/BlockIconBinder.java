/*
 * Binds the blocking card's icon: a fixed bottom-bar drawable, tinted with the branding icon
 * colour that the given SafeWebPresenter returns when bind runs.
 */
package app.evnotra.ui;

import app.dimens.DrawableIds;
import app.mvp.Presenter;

final class BlockIconBinder implements Presenter.Callback<EvnoTraView> {

    private final SafeWebPresenter presenter;

    BlockIconBinder(final SafeWebPresenter presenter) {

        this.presenter = presenter;
    }

    @Override
    public void bind(final EvnoTraView view) {

        ((EvnoTraFragment) view).setIconAndTint(DrawableIds.ic_bottom_bar_block_black, presenter.getBrandingConfig2().getEvnoTraIconColHex());

    }
}
