/*
 * Carries the presenter and feature for the settings-icon tap on a row; FeatureViewHolder casts to
 * it and calls openSettings with the feature.
 */
package app.settings.feature;

import app.prefs.FeatureType;

public class SettingsIconClickListener implements FeatureViewHolder.OnSettingsIconClickListener {

    public final FeaturesPresenter presenter;
    public final FeatureType feature;

    public SettingsIconClickListener(FeaturesPresenter presenter, FeatureType feature) {
        this.presenter = presenter;
        this.feature = feature;
    }
}
