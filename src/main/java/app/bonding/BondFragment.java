/*
 * Builds the bonding feature screen. It fills five localized labels once the view exists and pulls
 * its dependencies from the app component in initPresenter. It creates a BondPresenter over a
 * stats object built from those injected services, and hands out one of four session pages by
 * position. createPresenter reads the injected fields, so they are still null until initPresenter
 * has injected this fragment. The screen supplies drawables for all three icon slots.
 */
package app.bonding;

import android.os.Bundle;
import android.view.View;

import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.LocalizedTextConfig;

import app.prefs.PreferencesApi;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.feature.secondary.SecondaryFeatureFragment;
import app.feature.secondary.BaseFeatureSecondaryView;
import rendalia.BondSessionsFragment;
import app.datausage.stats.DataUsageStats;
import app.chart.timeframe.BaseGraphFragment;
import app.dimens.DrawableIds;
import app.mvp.BackgroundPresenter;
import app.cache.usage.CacheBackend;
import f.g.q.j.session.SessionManager;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;

import javax.inject.Inject;

public class BondFragment extends SecondaryFeatureFragment implements BaseFeatureSecondaryView {

    @Inject
    public PreferencesApi statusText;

    @Inject
    public DaoProvider bondDataSource;

    @Inject
    public SessionManager sessionStore;

    @Inject
    public CacheBackend settings;

    @Inject
    public SessionProvider networkMonitor;

    /**
     * One session page per time-frame index 0 to 3. They are built once in the constructor, so
     * createFeatureItem returns the same instance for a position each time.
     */
    public final BondSessionsFragment page0;
    public final BondSessionsFragment page1;
    public final BondSessionsFragment page2;
    public final BondSessionsFragment page3;


    public BondFragment() {
        this.page0 = BondSessionsFragment.newInstance(0);
        this.page1 = BondSessionsFragment.newInstance(1);
        this.page2 = BondSessionsFragment.newInstance(2);
        this.page3 = BondSessionsFragment.newInstance(3);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each label is fetched by the name of its enum constant. This screen also sets a second
        // main label, which the blocking screen leaves alone.
        String mainLabelTxt = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondMainLabel.name());
        mainLabelText.setText(mainLabelTxt);

        String mainLabel2Txt = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondMain2ndLabel.name());
        mainSecondLabelText.setText(mainLabel2Txt);

        String subLabelTxt = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondSubLabel.name());
        subLabelText.setText(subLabelTxt);

        String option1Text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondGraphOptionSessions.name());
        graphToggleOption1Text.setText(option1Text);

        String option2Text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondGraphOptionData.name());
        graphToggleOption2Text.setText(option2Text);
    }

    /**
     * Создание презентера
     */
    @Override
    public BackgroundPresenter createPresenter() {
        // All five arguments come from @Inject fields and are null until initPresenter has run.
        // The same DaoProvider is handed to the presenter for its bond statistics.
        DataUsageStats statsCounter = UIHelper.createStats(getContext(),
                statusText,
                bondDataSource,
                networkMonitor,
                sessionStore,
                settings);
        return new BondPresenter(statsCounter, bondDataSource);
    }

    /**
     * Возвращает фрагмент графика для позиции
     */
    @Override
    public BaseGraphFragment createFeatureItem(int viewPos) {
        // Positions other than 0, 1 or 2 fall through to page3, including negative ones.
        switch (viewPos) {
            case 0:
                return this.page0;
            case 1:
                return this.page1;
            case 2:
                return this.page2;
            default:
                return this.page3;
        }
    }

    @Override
    public void initPresenter() {
        // The application context's component is cast to AppSubcomponent2, which throws
        // ClassCastException for any other component type. The injection call then fills this
        // fragment's @Inject fields.
        AppSubcomponent2 component = (AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getActivity().getApplicationContext()).getComponent();
        component.injectDataSaverDialog(this);
    }

    @Override
    public int getFirstIconId() {
        return DrawableIds.ic_bond_sub_icon;
    }

    @Override
    public int getSecondIconId() {
        return DrawableIds.ic_wifi_deadzone_black;
    }

    @Override
    public int getThirdIconId() {
        // A real drawable is returned here, so this screen fills the third icon slot.
        return DrawableIds.ic_wifi_accelerated_black;
    }

}
