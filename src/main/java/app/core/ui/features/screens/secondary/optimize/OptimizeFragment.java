/*
 * Shows the optimize screen. It fills the screen's labels with localized text, hands out four
 * usage chart tabs by position, and builds an OptimizePresenter from a stats object assembled from
 * the injected stores. initPresenter fills the injected fields from the application's
 * subcomponent. createPresenter reads those fields, so injection has to have run before a
 * presenter is created.
 */
package app.core.ui.features.screens.secondary.optimize;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.LocalizedTextConfig;

import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;
import app.cache.usage.CacheBackend;
import app.prefs.PreferencesApi;
import app.datausage.stats.DataUsageStats;
import app.dimens.DrawableIds;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.mvp.BackgroundPresenter;
import app.feature.secondary.SecondaryFeatureFragment;
import app.chart.timeframe.BaseGraphFragment;
import app.core.ui.features.screens.secondary.optimize.chart.UsageChartFragment;

import javax.inject.Inject;

public class OptimizeFragment extends SecondaryFeatureFragment implements OptimizeView {

    @Inject
    public DaoProvider usageStore;

    @Inject
    public SessionManager dbHelper;

    @Inject
    public CacheBackend preferences;

    @Inject
    public SessionProvider clock;

    @Inject
    public PreferencesApi settingsStore;

    /**
     * The four tabs are created once, together with this fragment, with timeframe arguments 0 to
     * 3. createFeatureItem hands back these same instances rather than building new ones.
     */
    public final UsageChartFragment savingsGraphTab = UsageChartFragment.newInstance(0);

    public final UsageChartFragment usageGraphTab = UsageChartFragment.newInstance(1);

    public final UsageChartFragment dailyGraphTab = UsageChartFragment.newInstance(2);

    public final UsageChartFragment monthlyGraphTab = UsageChartFragment.newInstance(3);

    @Override
    public void onViewCreated(View contentView, Bundle savedState) {
        super.onViewCreated(contentView, savedState);

        // Each text is looked up by the name() of its CustomizableStrings constant, so renaming a
        // constant changes the lookup key.
        String mainLabelText = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeMainLabel.name());
        this.mainLabelText.setText(mainLabelText);

        String subLabelTextValue = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeSubLabel.name());
        subLabelText.setText(subLabelTextValue);

        String graphToggleOption1TextValue = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeGraphOptionSavings.name());
        graphToggleOption1Text.setText(graphToggleOption1TextValue);

        String graphToggleOption2TextValue = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeGraphOptionUsage.name());
        graphToggleOption2Text.setText(graphToggleOption2TextValue);
    }

    @Override
    public BackgroundPresenter createPresenter() {
        // All five injected fields go into the stats object. They are only set by the injection in
        // initPresenter, so before that they are still null.
        DataUsageStats statsRepository = UIHelper.createStats(
                getContext(), settingsStore, usageStore, clock, dbHelper, preferences
        );

        // usageStore reaches the presenter twice: once inside the stats object and once directly.
        return new OptimizePresenter(statsRepository, usageStore);
    }

    @Override
    public BaseGraphFragment createFeatureItem(int position) {
        // Positions 0, 1 and 2 pick the savings, usage and daily tabs. Every other value, for
        // example 3, 7 or -1, gets the monthly tab.
        switch (position) {
            case 0:
                return savingsGraphTab;
            case 1:
                return usageGraphTab;

            case 2:
                return dailyGraphTab;
            default:
                return monthlyGraphTab;
        }
    }

    @Override
    public void initPresenter() {
        Context applicationContext = getActivity().getApplicationContext();
        // The cast assumes the component is an AppSubcomponent2; a component of any other type
        // throws ClassCastException here.
        AppSubcomponent2 component = (AppSubcomponent2) AppContextHolder.INSTANCE
                .awaitContext(applicationContext).getComponent();
        // Uses the application context from getActivity() so the component lookup does not hold this
        // fragment's context.
        component.injectDataSaverHandler(this);
    }

    @Override
    public int getFirstIconId() {
        return DrawableIds.ic_videos_optimized_black;
    }

    @Override
    public int getSecondIconId() {
        return DrawableIds.ic_optimize_black;
    }

    @Override
    public int getThirdIconId() {
        return -1;
    }

}
