/*
 * Callback that copies the held presenter's mainUnits into the fragment's main units text view,
 * reading the field each time apply runs.
 */
package app.evnotra.ui;

import app.mvp.Presenter;

public final class FeatureTitleBinder implements Presenter.Callback2<EvnoTraView> {
    public final EvnoTraPresenter model;

    public FeatureTitleBinder(EvnoTraPresenter model2) {
        model = model2;
    }

    @Override
    public void apply(EvnoTraView view) {
        EvnoTraPresenter presenter = model;
        String str = presenter.mainUnits;
        ((EvnoTraFragment) view).mainUnitsView.setText(str);
    }
}
