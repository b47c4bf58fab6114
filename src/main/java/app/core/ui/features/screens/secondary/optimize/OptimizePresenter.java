/*
 * Supplies the optimize feature's stats for several periods. Each period method passes a limit to
 * buildChartData, which turns it into a cutoff time and asks the stats repository for optimize
 * figures in the shared unit names. The 24-hour result also gets a localized status line when a
 * view is attached. isEnabled checks whether the total bytes, once formatted and parsed back, are
 * positive.
 */
package app.core.ui.features.screens.secondary.optimize;

import com.velledex.common.config.LocalizedTextConfig;

import f.g.q.j.database.DaoProvider;
import app.prefs.FeatureType;
import app.prefs.TextUtils2;
import app.datausage.stats.DataUsageStats;
import app.datausage.stats.FeatureStats;
import app.feature.secondary.BaseFeatureSecondaryPresenter;

import java.lang.ref.WeakReference;

public class OptimizePresenter extends BaseFeatureSecondaryPresenter<OptimizeView> {


    public OptimizePresenter(DataUsageStats statsRepository, DaoProvider usageStore) {
        super(statsRepository, usageStore);
    }


    @Override
    public  FeatureStats getLast4WeeksStats() {
        return buildChartData(FeatureStats.TWENTY_NINE_VALUE);
    }

    @Override
    public  FeatureStats getLast24HoursStats() {
        // The view is read through its weak reference. With no reference, or a cleared one, the
        // status stays null instead of being formatted.
        FeatureStats stats = buildChartData(FeatureStats.ZERO_VALUE);
        WeakReference<OptimizeView> viewRef = this.viewRef;
        OptimizeView view = viewRef != null ? viewRef.get() : null;

           // The status template gets the literal "[Cellular_NTK]" as its only format argument,
           // and the sub string is always cleared.
           String last24Hr= view == null ? null : String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeGeneralStatusLastDay.name()), "[Cellular_NTK]");
            stats.generalStatus = last24Hr;
            stats.generalSubString = null;
             return stats;
    }

    @Override
    public  FeatureStats getLast7DaysStats() {
        return buildChartData(FeatureStats.SIX_VALUE);
    }

    /**
     * The limit becomes a cutoff through resolveCutoffTime from the base class. getAllTimeStats
     * passes null, so both that call and the repository call receive null in the all-time case.
     */
    public final FeatureStats buildChartData(Integer maxArgument) {
        long hoursRange = resolveCutoffTime(maxArgument);
        return statsRepository.buildOptimizeStat(maxArgument, hoursRange, DataUsageStats
                .getUnitNames());
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.OPTIMIZE;
    }

    @Override
    public boolean isEnabled() {
        if ( !isViewAttached()) {
            return false;
        }
        String[] unitNames = DataUsageStats.getUnitNames();
        java.util.List<app.prefs.TransferStats> stats = statsRepository.getAllStats();

        // The result compares the formatted-then-parsed total against zero, not the raw byte sum.
        return TextUtils2.parseSize(TextUtils2.formatCount(DataUsageStats.sumRawBytes(stats),
                true, unitNames), unitNames) > 0;
    }

    @Override
    public  FeatureStats getAllTimeStats() {
        Integer zeroValue = FeatureStats.ZERO_VALUE;
        return buildChartData(null);
    }
}
