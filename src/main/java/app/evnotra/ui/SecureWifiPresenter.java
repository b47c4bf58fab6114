/*
 * Card presenter for the SecureWifi feature. It reads that feature's UI config and builds secure
 * stats with the shared unit names. On resume it binds the title, icon, labels and
 * ClearTextBinder.
 */
package app.evnotra.ui;

import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.datausage.stats.DataUsageStats;
import app.datausage.stats.FeatureStats;
import f.g.q.j.database.DaoProvider;

public class SecureWifiPresenter extends EvnoTraPresenter {

    public SecureWifiPresenter(final DataUsageStats statsRepository, final DaoProvider dao) {

        super(statsRepository, dao);
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUiConfig() {

        return MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI();
    }

    @Override
    public FeatureStats buildStats(final Integer daysToGet) {

        return statsRepository.buildSecureStat(daysToGet, getInstallAge(daysToGet), DataUsageStats.getUnitNames());
    }

    @Override
    public void onResume() {

        super.onResume();
        withView(SecureWifiTitleBinder.INSTANCE);
        withView(new SecureIconBinder(this));
        withView(ClearTextBinder.INSTANCE);
        withView(SecureLabelBinder.INSTANCE);
        // Unlike the other three presenters here, it resets neither unit field, so mainUnits and
        // subUnits keep whatever the stats load sets.
        withView(SecureSubLabelBinder.INSTANCE);
    }
}
