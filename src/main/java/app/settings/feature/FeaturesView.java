/*
 * View contract for the feature screen; every cast in these classes expects a SettingsActivity.
 */
package app.settings.feature;

import app.mvp.MvpView;
import app.mvp.ToolbarView;

public interface FeaturesView extends MvpView, ToolbarView {
}
