/*
 * Callback that moves a secondary feature view's pager to the presenter's selected time-frame
 * index. The presenter is captured at construction and read only when apply runs.
 */
package app.feature.secondary;

import app.mvp.Presenter;

public final class SelectedValueCallback implements Presenter.Callback2 {

    public final BaseFeatureSecondaryPresenter presenter;

    public SelectedValueCallback(
        BaseFeatureSecondaryPresenter baseFeatureSecondaryPresenter) {
        this.presenter = baseFeatureSecondaryPresenter;
    }

    @Override
    public final void apply(Object obj) {
        BaseFeatureSecondaryPresenter baseFeatureSecondaryPresenter = this.presenter;
        ((BaseFeatureSecondaryView) obj).setSelectedTimeFrame(baseFeatureSecondaryPresenter.getSelectedIndex());
    }
}
