/*
 * Sets the card's time-frame line from the chart's default time frame. It uses the same 0 to 3
 * mapping as StatsLoadTask, so the label matches the period that was loaded.
 */
package app.evnotra.ui;

import com.velledex.common.config.LocalizedTextConfig;

import app.chart.timeframe.ChartDataFactory;
import app.mvp.Presenter;

final class TimeFrameLabelBinder implements Presenter.Callback<EvnoTraView> {

    private final EvnoTraPresenter presenter;

    TimeFrameLabelBinder(final EvnoTraPresenter presenter) {

        this.presenter = presenter;
    }

    @Override
    public void bind(final EvnoTraView view) {

        LocalizedTextConfig.CustomizableStrings localStringNextText;
        int timeFrame = ChartDataFactory.defaultTimeFrame;
        // Values 0 to 3 pick the last-24-hours, last-7-days, last-4-weeks and all-time strings;
        // any other value throws IllegalStateException during the bind.
        switch (timeFrame) {
            case 0:
                localStringNextText = LocalizedTextConfig.CustomizableStrings.timeFrameLast24Hours;
                break;
            case 1:
                localStringNextText = LocalizedTextConfig.CustomizableStrings.timeFrameLast7Days;
                break;
            case 2:
                localStringNextText = LocalizedTextConfig.CustomizableStrings.timeFrameLast4Weeks;
                break;
            case 3:
                localStringNextText = LocalizedTextConfig.CustomizableStrings.timeFrameAllTime;
                break;
            default:
                throw new IllegalStateException("Invalid time frame: " + timeFrame);
        }
        // The enum constant's name is the lookup key, so renaming a constant changes which
        // localized text is fetched.
        String lastXOfDataString = LocalizedTextConfig.get(localStringNextText.name());
        ((EvnoTraFragment) view).lastTimeView.setText(lastXOfDataString);
    }
}
