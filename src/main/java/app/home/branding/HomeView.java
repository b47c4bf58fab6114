/*
 * Home screen view type; it adds nothing beyond BackgroundView.
 */
package app.home.branding;

import app.mvp.BackgroundView;

public interface HomeView extends BackgroundView {
}
