/*
 * Secure Wi-Fi secondary feature screen. It sets its labels from localized config, gets its
 * dependencies injected through the app component, and builds a SecureWifiPresenter from stats
 * made by those dependencies. It serves four chart tabs, each a SecureWifiChartSource with time
 * frame 0 to 3.
 */
package app.secure.wifi;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.LocalizedTextConfig;

import app.cache.usage.CacheBackend;
import app.chart.timeframe.BaseGraphFragment;
import app.datausage.stats.DataUsageStats;
import app.dimens.DrawableIds;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.feature.secondary.SecondaryFeatureFragment;
import app.mvp.BackgroundPresenter;
import app.prefs.PreferencesApi;
import app.secure.wifi.chart.SecureWifiChartSource;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;

import javax.inject.Inject;

public class SecureWifiFragment extends SecondaryFeatureFragment implements SecureWifiView {

    /**
     * These fields are null until initPresenter runs the injection. createPresenter hands them on,
     * so injection must happen before it.
     */
    @Inject public PreferencesApi navigationHelper;
    @Inject public DaoProvider wifiRepository;
    @Inject public SessionManager connectionRepository;
    @Inject public CacheBackend statusProvider;
    @Inject public SessionProvider sessionRepository;

    public final SecureWifiChartSource secondTab;
    public final SecureWifiChartSource thirdTab;
    public final SecureWifiChartSource firstTab;
    public final SecureWifiChartSource fourthTab;

    /**
     * All four tabs are created up front with time frames 0 to 3. createFeatureItem returns these
     * same instances on every call.
     */
    public SecureWifiFragment() {
        firstTab = SecureWifiChartSource.create(0);
        secondTab = SecureWifiChartSource.create(1);
        thirdTab = SecureWifiChartSource.create(2);
        fourthTab = SecureWifiChartSource.create(3);
    }

    @Override
    public int getFirstIconId() {
        return DrawableIds.ic_data_usage_black;
    }

    @Override
    public int getSecondIconId() { return DrawableIds.ic_secure_wifi_black; }

    @Override
    public int getThirdIconId() {
        return -1;
    }

    /**
     * The label views are inherited fields. Each one gets its localized string only after
     * super.onViewCreated has run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String mainLabelContent = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureMainLabel.name());
        mainLabelText.setText(mainLabelContent);

        String subLabelContent = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureSubLabel.name());
        subLabelText.setText(subLabelContent);

        String graphToggleNum = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureGraphOptionSessions.name());
        graphToggleOption1Text.setText(graphToggleNum);

        String graphToggle = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureGraphOptionData.name());
        graphToggleOption2Text.setText(graphToggle);

    }

    @Override
    public void initPresenter() {
        Context ctx = this.getActivity().getApplicationContext();
        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(ctx).getComponent()).injectDataSaverReceiver(this);
    }

    @Override
    public BackgroundPresenter createPresenter() {
        // The stats object is built from the injected preferences, DAO provider, session provider,
        // session manager and cache backend. The presenter also gets the DAO provider directly.
        DataUsageStats statsSummaryPresenter =
                UIHelper.createStats(getContext(), navigationHelper,
                    wifiRepository, sessionRepository, connectionRepository,statusProvider);
        return new SecureWifiPresenter(statsSummaryPresenter, wifiRepository);
    }

    /**
     * Positions 0 to 2 map to the first three tabs. Every other position, including negative or
     * larger ones, returns the fourth tab.
     */
    @Override
    public BaseGraphFragment createFeatureItem(int position) {
        switch (position) {
            case 0:
                return firstTab;
            case 1:
                return secondTab;
            case 2:
                return thirdTab;
            default: return fourthTab;
        }
    }
}
