/*
 * Carries the presenter and feature for the learn-more tap on a row; FeatureViewHolder casts to it
 * and calls openFeatureWebsite with the feature.
 */
package app.settings.feature;

import app.prefs.FeatureType;

public class LearnMoreClickListener implements FeatureViewHolder.OnLearnMoreClickListener {

    public final FeaturesPresenter presenter;
    public final FeatureType feature;

    public LearnMoreClickListener(FeaturesPresenter presenter, FeatureType feature) {
        this.presenter = presenter;
        this.feature = feature;
    }

}
