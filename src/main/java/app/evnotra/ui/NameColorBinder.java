/*
 * Colours the card title with a hex string parsed on each bind; Color.parseColor throws
 * IllegalArgumentException if the string is malformed.
 */
package app.evnotra.ui;

import android.graphics.Color;

import app.mvp.Presenter;

final class NameColorBinder implements Presenter.Callback<EvnoTraView> {

    private final String colorHex;

    NameColorBinder(final String colorHex) {

        this.colorHex = colorHex;
    }

    @Override
    public void bind(final EvnoTraView view) {

        int color = Color.parseColor(colorHex);
        ((EvnoTraFragment)view).titleView.setTextColor(color);
    }
}
