/*
 * Base presenter for a feature highlight card. Subclasses choose the feature UI config and how
 * stats are built. This class runs the load on a background thread through StatsLoadTask and keeps
 * the resulting value and unit strings in public fields for the binders. It also paints the card
 * background and text colours from branding config, and in onResume binds the time-period label
 * from global config. attachView must come before onResume2 so the loaded values can be posted to
 * a view.
 */
package app.evnotra.ui;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.datausage.stats.DataUsageStats;
import app.datausage.stats.FeatureStats;
import app.mvp.BackgroundPresenter;
import f.g.q.j.database.DaoProvider;
import app.traffic.NetUtils;

import java.lang.ref.WeakReference;

public abstract class EvnoTraPresenter extends BackgroundPresenter<EvnoTraView> {

    public final DataUsageStats statsRepository;
    public final DaoProvider settings;

    /**
     * Written by StatsLoadTask on a background thread and read by binders on the UI thread.
     * mainValue and subValue stay null until the first load finishes.
     */
    public String mainValue;
    public String mainUnits;
    public String subValue;
    public String subUnits;

    public EvnoTraPresenter(final DataUsageStats statsRepository, final DaoProvider settings) {

        this.statsRepository = statsRepository;
        this.settings = settings;
    }

    public abstract FeatureUIConfig.BaseFeatureUIConfig getFeatureUiConfig();

    public abstract FeatureStats buildStats(final Integer daysToGet);

    @Override
    public void onResume2() {

        // AsyncTask.execute queues the task on the shared serial executor, so loads from several
        // cards run one after another.
        AsyncTask.execute(new StatsLoadTask(this));
    }

    /**
     * With a view attached, this returns the app's first install time in millis, or the current
     * time if the package lookup throws. Without a view, it returns NetUtils.buildTimeMillis with
     * the day count negated; for example, daysToGet 6 passes -6, and null passes null.
     */
    public long getInstallAge(final Integer daysToGet) {
        WeakReference<EvnoTraView> viewRef = this.viewRef;
        EvnoTraView view = viewRef != null ? viewRef.get() : null;
        Long buildTime = null;
        if (view != null) {
            Fragment fragment = (EvnoTraFragment) view;
            try {
                PackageInfo pInfo = fragment.getContext().getPackageManager().getPackageInfo(fragment.getContext().getPackageName(), 0);
                buildTime = pInfo.firstInstallTime;
            } catch (Exception e) {
                buildTime = System.currentTimeMillis();
            }
        }

        return buildTime == null ? NetUtils.buildTimeMillis(null, null, null, daysToGet != null ? -daysToGet : null, 0, 0, 0, 0) : buildTime;
    }

    @Override
    public void updateBackground() {

        final String bgColor = getBrandingConfig2().getFeatureBackgroundColorHex();

        WeakReference<EvnoTraView> viewRef = this.viewRef;
        EvnoTraView view = viewRef != null ? viewRef.get() : null;
        // With no view attached, the colour is still read but nothing is painted.
        if (view != null) {

            view.setBackgroundColor(bgColor);
        }
    }

    @Override
    public void applyForeground() {
        super.applyForeground();

        final String nameTextColHex = getBrandingConfig2().getEvnoTraNameTextColHex();
        // The hex strings are parsed inside the binders, so a malformed branding colour fails at
        // bind time.
        withView(new NameColorBinder(nameTextColHex));

        final String subTextColHex = getBrandingConfig2().getEvnoTraSubTextColHex();
        withView(new SubTextColorBinder(subTextColHex));
    }

    public void onResume() {
        // Only LAST_DAY, LAST_WEEK and LAST_4_WEEKS are handled; any other configured value falls
        // back to the default period.
        Integer timePeriodFeatureHighlightsDays = MoboConfigInstance.get().getGlobal().getFeatureUI().getNumMainFeatureStatsDays();
        final LocalizedTextConfig.CustomizableStrings localStringNextText;
        // The comparison uses equals because the configured value is a boxed Integer that may be
        // null; a null value falls through to the last branch.
        if (FeatureStats.ZERO_VALUE.equals(timePeriodFeatureHighlightsDays)) {
            localStringNextText = LocalizedTextConfig.CustomizableStrings.evnoTraLastDay;
        } else if (FeatureStats.SIX_VALUE.equals(timePeriodFeatureHighlightsDays)) {
            localStringNextText = LocalizedTextConfig.CustomizableStrings.evnoTraLastWeek;
        } else if (FeatureStats.TWENTY_NINE_VALUE.equals(timePeriodFeatureHighlightsDays)) {
            localStringNextText = LocalizedTextConfig.CustomizableStrings.evnoTraLast4Weeks;
        } else {
            // unsupported number of stats days
            Integer defaultDays = FeatureStats.ZERO_VALUE;
            localStringNextText = LocalizedTextConfig.CustomizableStrings.evnoTraLastDay;
        }

        withView(new LocalizedTextBinder(localStringNextText));
    }
}
