/*
 * Callback that copies the held presenter's subValue into the fragment's sub-value text view,
 * reading the field each time apply runs rather than at construction.
 */
package app.evnotra.ui;

import app.mvp.Presenter;

public final class FeatureSubtitleBinder implements Presenter.Callback2<EvnoTraView> {
    public final EvnoTraPresenter model;

    public FeatureSubtitleBinder(EvnoTraPresenter model2) {
        model = model2;
    }

    @Override
    public void apply(EvnoTraView view) {
        EvnoTraPresenter presenter = model;
        String str = presenter.subValue;
        ((EvnoTraFragment) view).subValueView.setText(str);
    }
}
