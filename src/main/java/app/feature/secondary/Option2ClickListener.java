/*
 * Click handler for the second graph toggle option, set in onCreateView, that casts the fragment's
 * presenter and calls selectSecondToggle on it.
 */
package app.feature.secondary;

import android.view.View;

public final class Option2ClickListener implements View.OnClickListener {

    public final SecondaryFeatureFragment fragment;

    public Option2ClickListener(SecondaryFeatureFragment secondaryFeatureFragment) {
        this.fragment = secondaryFeatureFragment;
    }

    @Override
    public final void onClick(View view) {
        ((BaseFeatureSecondaryPresenter) fragment.getPresenter()).selectSecondToggle();
    }
}
