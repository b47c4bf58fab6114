/*
 * Copies the presenter's mainValue into the main value view, reading the field at bind time so the
 * latest load is shown.
 */
package app.evnotra.ui;

import app.mvp.Presenter;

final class MainValueBinder implements Presenter.Callback<EvnoTraView> {

    private final EvnoTraPresenter presenter;

    MainValueBinder(final EvnoTraPresenter presenter) {

        this.presenter = presenter;
    }

    @Override
    public void bind(final EvnoTraView view) {
        ((EvnoTraFragment) view).mainValueView.setText(presenter.mainValue);
    }
}
