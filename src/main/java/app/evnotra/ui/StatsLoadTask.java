/*
 * Background half of a stats load. It turns the chart's default time frame into a day count and
 * asks the presenter to build stats. It then copies the four result strings into the presenter and
 * posts PresenterUpdateTask through runOnUi, but only if a view is still attached.
 */
package app.evnotra.ui;

import java.lang.ref.WeakReference;

import app.chart.timeframe.ChartDataFactory;
import app.datausage.stats.FeatureStats;
import app.mvp.BaseFragment;

final class StatsLoadTask implements Runnable {

    private final EvnoTraPresenter presenter;

    StatsLoadTask(final EvnoTraPresenter presenter) {

        this.presenter = presenter;
    }

    @Override
    public void run() {

        Integer daysToGet;
        int timeFrame = ChartDataFactory.defaultTimeFrame;
        // Frames 0, 1 and 2 map to the ZERO_VALUE, SIX_VALUE and TWENTY_NINE_VALUE constants, and
        // 3 maps to null. Any other value throws IllegalStateException on the background thread.
        switch (timeFrame) {
            case 0:
                daysToGet = FeatureStats.ZERO_VALUE;
                break;
            case 1:
                daysToGet = FeatureStats.SIX_VALUE;
                break;
            case 2:
                daysToGet = FeatureStats.TWENTY_NINE_VALUE;
                break;
            case 3:
                // all time: no day limit
                daysToGet = FeatureStats.ZERO_VALUE;
                daysToGet = null;
                break;
            default:
                throw new IllegalStateException("Invalid timeFrame: " + timeFrame);
        }

        FeatureStats featureStats = presenter.buildStats(daysToGet);
        presenter.mainValue = featureStats.mainValue;
        presenter.mainUnits = featureStats.mainValueUnits;
        presenter.subValue = featureStats.subValue;
        presenter.subUnits = featureStats.subValueUnits;

        // The values are stored even when no view is attached, so a later bind can still read
        // them.
        if (presenter.isViewAttached()) {
            WeakReference<EvnoTraView> viewRef = presenter.viewRef;
            EvnoTraView view = null;
            if (viewRef != null) {
                view = viewRef.get();
            }
            if (view != null) {
                ((BaseFragment) view).runOnUi(new PresenterUpdateTask(presenter));
            }
        }
    }
}
