/*
 * Click handler for the first graph toggle option, set in onCreateView, that casts the fragment's
 * presenter and calls selectFirstToggle on it.
 */
package app.feature.secondary;

import android.view.View;

public final class Option1ClickListener implements View.OnClickListener {

    public final SecondaryFeatureFragment fragment;

    public Option1ClickListener(SecondaryFeatureFragment secondaryFeatureFragment) {
        this.fragment = secondaryFeatureFragment;
    }

    @Override
    public final void onClick(View view) {
        ((BaseFeatureSecondaryPresenter) fragment.getPresenter()).selectFirstToggle();
    }
}
