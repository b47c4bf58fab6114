/*
 * Builds the blocking feature screen. It fills localized labels once the view exists and pulls its
 * dependencies from the app component in initPresenter. It creates a BlockPresenter whose stats
 * object is assembled from those injected services, and hands out one of four chart pages by
 * position. createPresenter reads the injected fields, so they are still null until initPresenter
 * has run the injection.
 */
package app.blocking;

import android.os.Bundle;
import android.view.View;

import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.LocalizedTextConfig;

import app.prefs.PreferencesApi;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.feature.secondary.SecondaryFeatureFragment;
import app.blocking.chart.BlockChartFragment;
import app.datausage.stats.DataUsageStats;
import app.chart.timeframe.BaseGraphFragment;
import app.dimens.DrawableIds;
import app.mvp.BackgroundPresenter;
import app.cache.usage.CacheBackend;
import f.g.q.j.session.SessionManager;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;

import javax.inject.Inject;

public class BlockFragment extends SecondaryFeatureFragment implements BlockView {

    @Inject
    public PreferencesApi statusText;

    @Inject
    public DaoProvider blockDataSource;

    @Inject
    public SessionManager sessionStore;

    @Inject
    public CacheBackend settings;

    @Inject
    public SessionProvider networkMonitor;

    /**
     * One chart page per time-frame index 0 to 3. They are built once in the constructor, so
     * createFeatureItem returns the same instance for a position on every call.
     */
    public final BlockChartFragment page0;
    public final BlockChartFragment page1;
    public final BlockChartFragment page2;
    public final BlockChartFragment page3;


    public BlockFragment() {
        this.page0 = BlockChartFragment.newInstance(0);
        this.page1 = BlockChartFragment.newInstance(1);
        this.page2 = BlockChartFragment.newInstance(2);
        this.page3 = BlockChartFragment.newInstance(3);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each label is looked up by the name string of its enum constant. The fetched text is set
        // on a label view inherited from SecondaryFeatureFragment.
        String mainLabelTxt = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockMainLabel.name());
        mainLabelText.setText(mainLabelTxt);

        String subLabelTxt = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockSubLabel.name());
        subLabelText.setText(subLabelTxt);

        String option1Txt = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockGraphOptionScanned.name());
        graphToggleOption1Text.setText(option1Txt);

        String option2Txt = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockGraphOptionBlocked.name());
        graphToggleOption2Text.setText(option2Txt);
    }

    /**
     * Создание презентера
     */
    @Override
    public BackgroundPresenter createPresenter() {
        // All five arguments are @Inject fields, so this passes nulls unless initPresenter has
        // already injected this fragment. The DaoProvider also goes to the presenter, and the
        // presenter reads blocked stats from it.
        DataUsageStats prefs = UIHelper.createStats(getContext(),
                statusText,
                blockDataSource,
                networkMonitor,
                sessionStore,
                settings);
        return new BlockPresenter(prefs, blockDataSource);
    }

    /**
     * Возвращает фрагмент графика для позиции
     */
    @Override
    public BaseGraphFragment createFeatureItem(int position) {
        // Any position other than 0, 1 or 2 falls through to page3, including negative values and
        // values above 3.
        switch (position) {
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
        // The component is fetched for the activity's application context and cast to
        // AppSubcomponent2. The cast throws ClassCastException if the holder returns another
        // component type.
        AppSubcomponent2 component = (AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getActivity().getApplicationContext()).getComponent();
        // Injection fills the five @Inject fields above that createPresenter depends on.
        component.injectDataSaverModel(this);
    }

    @Override
    public int getFirstIconId() {
        return DrawableIds.ic_items_blocked_black;
    }

    @Override
    public int getSecondIconId() {
        return DrawableIds.ic_items_scanned;
    }

    @Override
    public int getThirdIconId() {
        // Returns -1 rather than a drawable id, unlike the other two icon getters.
        return -1;
    }
}
