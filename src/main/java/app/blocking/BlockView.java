/*
 * Marker view type for the blocking screen that adds nothing to BaseFeatureSecondaryView.
 */
package app.blocking;

import app.feature.secondary.BaseFeatureSecondaryView;

public interface BlockView extends BaseFeatureSecondaryView {
}
