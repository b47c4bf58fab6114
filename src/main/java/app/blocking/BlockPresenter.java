/*
 * Supplies blocked-request statistics for four time windows. Each window passes a day count, or
 * null for all time, to the DAO's buildBlockedStat. That call is anchored at the attached view's
 * cutoff time, or at the current time when no view is attached. Only the 24-hour result gets a
 * formatted general status, and its substring is cleared. The feature counts as enabled once any
 * request was scanned in the last 200 days.
 */
package app.blocking;

import com.velledex.common.config.LocalizedTextConfig;

import app.prefs.FeatureType;
import app.datausage.stats.DataUsageStats;
import app.datausage.stats.FeatureStats;
import app.feature.secondary.BaseFeatureSecondaryPresenter;
import app.feature.secondary.SecondaryFeatureFragment;
import f.g.q.j.database.DaoProvider;

public class BlockPresenter extends BaseFeatureSecondaryPresenter<BlockView> {

    public BlockPresenter(final DataUsageStats statsCounter, final DaoProvider statsRepository) {
        super(statsCounter, statsRepository);
    }

    @Override
    public FeatureStats getLast24HoursStats() {
        FeatureStats stats = getStatistic(FeatureStats.ZERO_VALUE);
        BlockView view = this.viewRef != null ? (BlockView) this.viewRef.get() : null;
        // The localized template is formatted with a fixed placeholder text as its one argument.
        // With no attached view the status stays null.
        String generalStatus = view == null ? null
                : String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockGeneralStatusLastDay.name()),
            "[SSID_name_can_be_long]");
        stats.generalStatus = generalStatus;
        // The substring set by buildBlockedStat is dropped for the 24-hour window.
        stats.generalSubString = null;
        return stats;
    }

    @Override
    public FeatureStats getLast7DaysStats() {
        return getStatistic(FeatureStats.SIX_VALUE);
    }

    @Override
    public FeatureStats getLast4WeeksStats() {
        return getStatistic(FeatureStats.TWENTY_NINE_VALUE);
    }

    @Override
    public FeatureStats getAllTimeStats() {
        Integer daysToSubtract = FeatureStats.ZERO_VALUE;
        return getStatistic(null);
    }

    public final FeatureStats getStatistic(Integer numDays) {
        BlockView v = this.viewRef != null ? (BlockView)this.viewRef.get() : null;
        // The view is cast to SecondaryFeatureFragment, so any attached BlockView must be that
        // type. If the view is missing or its cutoff is null, System.currentTimeMillis() is used
        // instead.
        Long cutoffTimeMillis = v != null ? ((SecondaryFeatureFragment) v).getCutoffTime() : null;
        return this.statsRepository.buildBlockedStat(numDays, cutoffTimeMillis != null ? cutoffTimeMillis : System.currentTimeMillis());
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SAFEWEB;
    }

    @Override
    public boolean isEnabled() {
        // Enabled as soon as any request was scanned in the last 200 days.
        long filterCount = this.statsRepository.countRequestsScanned(200);
        return filterCount > 0L;
    }

}
