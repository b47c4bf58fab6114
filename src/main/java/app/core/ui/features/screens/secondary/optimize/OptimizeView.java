/*
 * Marks the optimize screen's view type; it adds nothing to its parent interface.
 */
package app.core.ui.features.screens.secondary.optimize;

import app.feature.secondary.BaseFeatureSecondaryView;

public interface OptimizeView extends BaseFeatureSecondaryView {
}
