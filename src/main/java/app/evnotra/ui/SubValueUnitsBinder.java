/*
 * Writes the presenter's subUnits into the sub units view at bind time. It shows whichever value
 * was set last, by the stats load or by the presenter's onResume.
 */
package app.evnotra.ui;

import app.mvp.Presenter;

final class SubValueUnitsBinder implements Presenter.Callback<EvnoTraView> {

    private final EvnoTraPresenter presenter;

    SubValueUnitsBinder(final EvnoTraPresenter presenter) {

        this.presenter = presenter;
    }

    @Override
    public void bind(final EvnoTraView view) {

        ((EvnoTraFragment)view).subUnitsView.setText(presenter.subUnits);
    }
}
