/*
 * Supplies bonding statistics for four time windows through buildBondStat. Each call passes a day
 * count, a cutoff from resolveCutoffTime and the unit names from DataUsageStats, and the all-time
 * window passes null as its day count. The feature is enabled when either counter total loaded
 * from the request DAO is positive, and its summary is always shown.
 */
package app.bonding;

import app.prefs.FeatureType;
import app.prefs.DataUsageCounters;
import app.datausage.stats.DataUsageStats;
import app.datausage.stats.FeatureStats;
import app.feature.secondary.BaseFeatureSecondaryPresenter;
import app.feature.secondary.BaseFeatureSecondaryView;
import app.logging.LoggerProvider;
import app.secure.wifi.SecureWifiFragment;
import app.setup.auth.JsonUtils;
import f.g.q.j.database.DaoProvider;

import org.slf4j.Logger;

public class BondPresenter extends BaseFeatureSecondaryPresenter<BaseFeatureSecondaryView> {
    /**
     * Set in the static block with a logger named after SecureWifiFragment's simple name, so its
     * output carries that name. It is passed to JsonUtils.loadCounters.
     */
    public static final Logger logger;

    public BondPresenter(final DataUsageStats statsCounter, final DaoProvider statsRepository) {
        super(statsCounter, statsRepository);
    }

    @Override
    public FeatureStats getLast24HoursStats() {
        return getStatistic(FeatureStats.ZERO_VALUE);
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
        // The same day count, null for all time, both picks the window and feeds
        // resolveCutoffTime.
        return this.statsRepository.buildBondStat(numDays, resolveCutoffTime(numDays), DataUsageStats.getUnitNames());
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.BONDING;
    }

    @Override
    public boolean isEnabled() {
        DataUsageCounters counters = JsonUtils.loadCounters(this.usageProvider.getRequestDao(), null, BondPresenter.logger);
        // Example: totals of 0 and 3 give true, and only both totals at 0 or below give false.
        return counters.totalA() > 0L || counters.totalB() > 0L;
    }

    @Override
    public boolean isSummaryEnabled() {
        return true;
    }

    static {
        logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(SecureWifiFragment.class.getSimpleName());
    }
}
