/*
 * Stateless shared callback that empties the main units text view on the given fragment.
 */
package app.evnotra.ui;

import app.mvp.Presenter;

public final class ClearTextBinder implements Presenter.Callback2<EvnoTraView> {
    public static final ClearTextBinder INSTANCE = new ClearTextBinder();

    @Override
    public void apply(EvnoTraView view) {
        ((EvnoTraFragment) view).mainUnitsView.setText("");
    }
}
