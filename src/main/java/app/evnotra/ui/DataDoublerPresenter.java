/*
 * Card presenter for the optimize feature. It reads its config from the global feature UI section,
 * loads optimize stats through DataUsageStats, and on resume binds the optimize title, icon and
 * labels.
 */
package app.evnotra.ui;

import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.datausage.stats.DataUsageStats;
import app.datausage.stats.FeatureStats;
import f.g.q.j.database.DaoProvider;

public class DataDoublerPresenter extends EvnoTraPresenter {

    public DataDoublerPresenter(final DataUsageStats statsRepository, final DaoProvider dao) {

        super(statsRepository, dao);
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUiConfig() {

        return MoboConfigInstance.get().getGlobal().getFeatureUI().getDataDoublerFeatureUI();
    }

    @Override
    public FeatureStats buildStats(final Integer daysToGet) {

        // The unit list is copied into a new array on each call, and the install age is worked out
        // for the same day count.
        return statsRepository.buildOptimizeStat(daysToGet, getInstallAge(daysToGet), DataUsageStats.UNITS.toArray(new String[0]));
    }

    @Override
    public void onResume() {

        super.onResume();
        withView(OptimizeTitleBinder.INSTANCE);
        withView(new OptimizeIconBinder(this));
        withView(OptimizeLabelBinder.INSTANCE);
        withView(OptimizeSubLabelBinder.INSTANCE);

        // This runs after the binders are queued, and the stats load started by onResume2 also
        // writes subUnits when it finishes.
        subUnits = "";
    }
}
