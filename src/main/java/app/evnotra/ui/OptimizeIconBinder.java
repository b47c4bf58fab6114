/*
 * Callback that sets the fragment's icon to the bottom-bar optimize drawable, tinted with the icon
 * colour hex from the held presenter's branding config. The colour is read on every apply, and the
 * view must be an EvnoTraFragment or the cast fails.
 */
package app.evnotra.ui;

import app.dimens.DrawableIds;
import app.mvp.BasePresenter;
import app.mvp.Presenter;

public final class OptimizeIconBinder implements Presenter.Callback2<EvnoTraView> {
    public final DataDoublerPresenter iconModel;

    public OptimizeIconBinder(DataDoublerPresenter iconModel2) {
        iconModel = iconModel2;
    }

    @Override
    public void apply(EvnoTraView view) {
        BasePresenter<?> model = iconModel;
        int ic_bottom_bar_optimize_black_ = DrawableIds.ic_bottom_bar_optimize_black;
        String iconColorHex = model.getBrandingConfig2().getEvnoTraIconColHex();
        ((EvnoTraFragment) view).setIconAndTint(ic_bottom_bar_optimize_black_, iconColorHex);
    }
}
