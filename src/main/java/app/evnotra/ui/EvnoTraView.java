/*
 * Marker view type for highlight cards; the binders cast it to EvnoTraFragment.
 */
package app.evnotra.ui;

import app.mvp.BackgroundView;

public interface EvnoTraView extends BackgroundView {
}
