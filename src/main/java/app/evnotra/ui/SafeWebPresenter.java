/*
 * Card presenter for the blocking feature. It reads the SafeWeb feature UI config, builds blocked
 * stats without unit names, and on resume binds the SafeWeb title, block icon and labels.
 */
package app.evnotra.ui;

import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.datausage.stats.DataUsageStats;
import app.datausage.stats.FeatureStats;
import f.g.q.j.database.DaoProvider;

public class SafeWebPresenter extends EvnoTraPresenter {

    public SafeWebPresenter(final DataUsageStats statsRepository, final DaoProvider dao) {
        super(statsRepository, dao);
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUiConfig() {

        return MoboConfigInstance.get().getGlobal().getFeatureUI().getSafeWebFeatureUI();
    }

    @Override
    public FeatureStats buildStats(final Integer daysToGet) {

        return statsRepository.buildBlockedStat(daysToGet, getInstallAge(daysToGet));
    }

    @Override
    public void onResume() {

        super.onResume();
        withView(SafeWebTitleBinder.INSTANCE);
        withView(new BlockIconBinder(this));
        withView(BlockMainLabelBinder.INSTANCE);
        withView(BlockSubLabelBinder.INSTANCE);

        // Blocked counts show no units, though the stats load may later overwrite both fields with
        // the values it returns.
        mainUnits = "";
        subUnits = "";
    }
}
