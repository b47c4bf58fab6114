/*
 * Card presenter for the bonding feature. It reads the LanriLix feature UI config, builds bond
 * stats with the shared unit names, and on resume binds the bonding title, icon and labels.
 */
package app.evnotra.ui;

import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.datausage.stats.DataUsageStats;
import app.datausage.stats.FeatureStats;
import f.g.q.j.database.DaoProvider;

public class LanriLixPresenter extends EvnoTraPresenter {

    public LanriLixPresenter(final DataUsageStats statsRepository, final DaoProvider dao) {

        super(statsRepository, dao);
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUiConfig() {

        return MoboConfigInstance.get().getGlobal().getFeatureUI().getLanriLixFeatureUI();
    }

    @Override
    public FeatureStats buildStats(final Integer daysToGet) {

        return statsRepository.buildBondStat(daysToGet, getInstallAge(daysToGet), DataUsageStats.getUnitNames());
    }

    @Override
    public void onResume() {

        super.onResume();
        withView(BondingTitleBinder.INSTANCE);
        withView(new LanriLixIconBinder(this));
        withView(BondBoostedLabelBinder.INSTANCE);
        withView(BondPerformanceBinder.INSTANCE);

        // The main value has no unit and the sub value is a percentage; the stats load also writes
        // both fields when it completes.
        mainUnits = "";
        subUnits = "%";
    }

}
