/*
 * Applies one parsed colour to the sub value, sub units and sub label together; a malformed hex
 * makes Color.parseColor throw before any view changes.
 */
package app.evnotra.ui;

import android.graphics.Color;

import app.mvp.Presenter;

final class SubTextColorBinder implements Presenter.Callback<EvnoTraView> {

    private final String colorHex;

    SubTextColorBinder(final String colorHex) {

        this.colorHex = colorHex;
    }

    @Override
    public void bind(final EvnoTraView view) {

        int color = Color.parseColor(colorHex);
        final EvnoTraFragment f = (EvnoTraFragment)view;
        f.subValueView.setTextColor(color);
        f.subUnitsView.setTextColor(color);
        f.subLabelView.setTextColor(color);
    }
}
