/*
 * Runs on the UI thread after a stats load. It rebinds the time-frame label, values, title,
 * subtitle and sub units from the presenter's fields, then applies the sub-row visibility from the
 * feature config.
 */
package app.evnotra.ui;

import com.velledex.common.config.FeatureUIConfig;

final class PresenterUpdateTask implements Runnable {

    private final EvnoTraPresenter presenter;

    PresenterUpdateTask(final EvnoTraPresenter presenter) {

        this.presenter = presenter;
    }

    @Override
    public void run() {

        presenter.withView(new TimeFrameLabelBinder(presenter));
        presenter.withView(new MainValueBinder(presenter));
        presenter.withView(new FeatureTitleBinder(presenter));
        presenter.withView(new FeatureSubtitleBinder(presenter));
        presenter.withView(new SubValueUnitsBinder(presenter));

        // The config is fetched again on each run, so the visibility follows its current value.
        FeatureUIConfig.BaseFeatureUIConfig config = presenter.getFeatureUiConfig();
        presenter.withView(new HighlightCardVisibilityBinder(config));
    }
}
