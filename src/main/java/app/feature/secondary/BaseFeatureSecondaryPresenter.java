/*
 * Drives a secondary feature stats screen: it styles the view from branding config, loads
 * per-time-frame FeatureStats on a background thread, and draws the stats for the selected time
 * frame. Each StatsLoader clears and refills statsByTimeFrame while holding that map's lock, then
 * asks the view to run a DeferredPageSelect on the UI thread. updateView reads the map entry for
 * ChartDataFactory.defaultTimeFrame and starts retry loaders when that entry is missing. The
 * selected frame lives in that shared static field, set through setTimeFrame, and the offered
 * frames come from the data usage aggregator config. Subclasses supply the feature type and the
 * four stats getters.
 */
package app.feature.secondary;

import android.annotation.SuppressLint;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.Diagnostics;
import app.prefs.FeatureType;
import app.logging.LoggerProvider;
import app.mvp.BackgroundPresenter;
import app.datausage.stats.DataUsageStats;
import app.datausage.stats.FeatureStats;
import app.ui.tint.ColorSpec;
import app.chart.timeframe.ChartDataFactory;
import app.traffic.NetUtils;
import f.g.q.j.database.DaoProvider;
import app.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public abstract class BaseFeatureSecondaryPresenter<V extends BaseFeatureSecondaryView> extends BackgroundPresenter<V> {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(BaseFeatureSecondaryPresenter.class.getSimpleName());

    /**
     * Time frame ids, used as keys of statsByTimeFrame, as values of
     * ChartDataFactory.defaultTimeFrame and as the cases of the caption switch in updateView;
     * getTimeFrames returns a list of these ids, and positions in that list are the indexes the
     * view selects.
     */
    private static final int TIME_FRAME_LAST_24_HOURS = 0;
    private static final int TIME_FRAME_LAST_7_DAYS = 1;
    private static final int TIME_FRAME_LAST_4_WEEKS = 2;
    private static final int TIME_FRAME_ALL_TIME = 3;

    public final DataUsageStats statsRepository;

    public final DaoProvider usageProvider;

    /**
     * Which graph toggle is active, 0 or 1, set only by selectFirstToggle and selectSecondToggle
     * and passed to the view whenever the toggles are drawn.
     */
    public int activeToggle = 0;
    /**
     * Stats per time frame id, written by StatsLoader on a background thread and read by
     * updateView, both while synchronized on this map.
     */
    @SuppressLint("UseSparseArrays")
    public final Map<Integer, FeatureStats> statsByTimeFrame = new HashMap<>();
    /**
     * When false, the toggle selectors do nothing and updateView draws disabled toggles instead of
     * stats.
     */
    public boolean enabled = true;
    /**
     * True while a StatsLoader is running, so a loader started in that window returns at once
     * without loading.
     */
    public boolean loading = false;

    public BaseFeatureSecondaryPresenter(final DataUsageStats statsRepository, final DaoProvider usageProvider) {
        this.statsRepository = statsRepository;
        this.usageProvider = usageProvider;
    }

    @Override
    public void onResume2() {
        // Always update immediately
        if (isViewAttached()) {
            withView(new SelectedValueCallback(this));
            withView(BaseFeatureSecondaryView::hideLoading);
        }

        // Reloads on every resume; the loader posts the refresh once it finishes.
        loadStatsAsync();
    }

    @Override
    public void onDestroy() {
        V view = getView();

        final String BACKGROUND_COLOR = getBrandingConfig2().getBackgroundColorHex();
        withView(v -> v.setBackgroundColor(BACKGROUND_COLOR));


        final BrandingConfig BRANDING_CONFIG = MoboConfigInstance.get().getGlobal().getBrandingConfig();

        // Tabs/legend
        view.setBrandColors(BRANDING_CONFIG.getMainColorHex(), BRANDING_CONFIG.getForegroundLineDividerColorHex());
        // Legend and third icon go together: when the summary is on, the view must report a real
        // third icon id, which Diagnostics.assertTrue checks against -1.
        boolean isSummaryEnabled = isSummaryEnabled();
        view.setLegendVisible(isSummaryEnabled);
        final int THIRD_ICON_ID = view.getThirdIconId();
        if (isSummaryEnabled) {
            Diagnostics.assertTrue(THIRD_ICON_ID != -1);
        }

        // With the branding flag on, the icons are tinted with the main color; otherwise they are
        // hidden, and the third icon takes part only when the summary is enabled.
        if (getBrandingConfig2().isApplyColorToFeatureScreenStatsIcons()) {
            // Tint the icons
            final String ICON_TINT_MAIN_COLOR = getBrandingConfig2().getMainColorHex();
            view.tintFirstIcon(view.getSecondIconId(), ICON_TINT_MAIN_COLOR);
            view.tintSecondIcon(view.getFirstIconId(), ICON_TINT_MAIN_COLOR);

            if (isSummaryEnabled) {
                view.tintThirdIcon(THIRD_ICON_ID, ICON_TINT_MAIN_COLOR);
            }
        } else {
            view.hideFirstIcon(view.getSecondIconId());
            view.hideSecondIcon(view.getFirstIconId());
            if (isSummaryEnabled) {
                view.hideThirdIcon(THIRD_ICON_ID);
            }
        }

        // Set the no stats available text message
        String noStatsMessage = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.featureSecondaryNoStats.name());
        view.setNoStatsMessage(noStatsMessage);

        loadStatsAsync();
    }

    public final void loadStatsAsync() {
        // Starts a full reload that refreshes the view afterwards; a call made while another
        // loader runs is skipped by the loading flag in StatsLoader.run.
        new Thread(new StatsLoader()).start();
    }

    public void setTimeFrame(int index, boolean updateViewLater) {
        // index is a position in getTimeFrames(), not a time frame id: with an unlimited
        // aggregator the list is [1, 2, 3], so index 2 stores ALL_TIME (3). An index outside the
        // list makes List.get throw IndexOutOfBoundsException.
        ChartDataFactory.defaultTimeFrame = getTimeFrames().get(index);
        if (updateViewLater) {
            updateView(0);
        }
    }

    public void selectFirstToggle() {
        if (!isEnabled()) {
            return;
        }

        // Stored before styling so the styling lambda and later setToggles calls in updateView see
        // the new value.
        activeToggle = 0;

        final BrandingConfig BRANDING_CONFIG = getBrandingConfig2();
        withView(v -> v.setToggleStyle(activeToggle, BRANDING_CONFIG.getGraphToggleActiveBackgroundColHex(), BRANDING_CONFIG.getGraphToggleActiveTextColHex(), BRANDING_CONFIG.getGraphToggleInactiveBackgroundColHex(), BRANDING_CONFIG.getGraphToggleInactiveTextColHex()));
    }

    public void selectSecondToggle() {
        if (!isEnabled()) {
            return;
        }

        activeToggle = 1;

        final BrandingConfig BRANDING_CONFIG = getBrandingConfig2();
        withView(v -> v.setToggleStyle(activeToggle, BRANDING_CONFIG.getGraphToggleActiveBackgroundColHex(), BRANDING_CONFIG.getGraphToggleActiveTextColHex(), BRANDING_CONFIG.getGraphToggleInactiveBackgroundColHex(), BRANDING_CONFIG.getGraphToggleInactiveTextColHex()));
    }

    /**
     * Background job that rebuilds statsByTimeFrame; the no-argument form is the normal load and
     * the two-argument form is used by the retries in updateView.
     */
    public final class StatsLoader implements Runnable {

        public final boolean refreshAfterLoad;
        public final int timeFrameIndex;

        /**
         * Loads the stats of the supported time frames.
         *
         * Must be called on background thread.
         *
         * @param refreshAfterLoad - whether to update the view once the stats are loaded
         * @param timeFrameIndex - the retry attempt number
         */
        public StatsLoader(final boolean refreshAfterLoad, int timeFrameIndex) {
            this.refreshAfterLoad = refreshAfterLoad;
            this.timeFrameIndex = timeFrameIndex;
        }

        /**
         * Loads the stats and updates the view afterwards.
         */
        public StatsLoader() {
            this.refreshAfterLoad = true;
            this.timeFrameIndex = 0;
        }

        /** The presenter whose stats this loader fills. */
        public BaseFeatureSecondaryPresenter<V> getPresenter() {
            return BaseFeatureSecondaryPresenter.this;
        }

        @Override
        public void run() {
            if (loading) {
                return;
            }
            loading = true;

            synchronized (statsByTimeFrame) {
                statsByTimeFrame.clear();

                // The 24-hour and 7-day entries are always loaded, even though getTimeFrames never
                // offers the 24-hour frame; the other two are loaded only when offered, so a
                // limited config of 20 days loads just keys 0 and 1.
                statsByTimeFrame.put(TIME_FRAME_LAST_24_HOURS, getLast24HoursStats());
                statsByTimeFrame.put(TIME_FRAME_LAST_7_DAYS, getLast7DaysStats());

                if (getTimeFrames().contains(TIME_FRAME_LAST_4_WEEKS)) {
                    statsByTimeFrame.put(TIME_FRAME_LAST_4_WEEKS, getLast4WeeksStats());
                }

                if (getTimeFrames().contains(TIME_FRAME_ALL_TIME)) {
                    statsByTimeFrame.put(TIME_FRAME_ALL_TIME, getAllTimeStats());
                }
            }

            // The refresh is posted to the UI thread through the view, since this code runs on the
            // loader thread.
            if (refreshAfterLoad && isViewAttached()) {
                withView(v -> v.runOnUi(new DeferredPageSelect(this)));
            }

            // Cleared only after the refresh is posted, so any loader started before this point is
            // skipped.
            loading = false;
        }
    }

    /**
     *
     * @param attemptNum 1 = first retry
     */
    public final void updateView(final int attemptNum) {
        // Runs on the caller's thread; with no view attached it draws nothing and starts no retry.
        if (!isViewAttached()) {
            return;
        }

        if (!isEnabled()) {
            // Disabled state: primary and secondary are set true and the toggles are drawn with
            // enabled false, the reverse of the flags set at the end of the enabled path.
            withView(v -> v.setPrimaryEnabled(true));
            withView(v -> v.setSecondaryEnabled(true));

            // Draw the tabs
            final BrandingConfig BRANDING_CONFIG = getBrandingConfig2();
            withView(v -> v.setToggles(false, activeToggle, BRANDING_CONFIG.getGraphToggleActiveBackgroundColHex(), BRANDING_CONFIG.getGraphToggleActiveTextColHex(), BRANDING_CONFIG.getGraphToggleInactiveBackgroundColHex(), BRANDING_CONFIG.getGraphToggleInactiveTextColHex()));

            return;
        }

        // getSelectedIndex gives -1 when the current frame is not in the offered list.
        withView(v -> v.setSelectedTimeFrame(getSelectedIndex()));

        // Display the caption of the current time frame
        final int CURRENT_TIME_FRAME = ChartDataFactory.defaultTimeFrame;

        // Any id other than the four constants throws IllegalStateException before any stats are
        // drawn.
        switch(CURRENT_TIME_FRAME) {
            case TIME_FRAME_LAST_24_HOURS: withView(v -> v.setCaption(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.timeFrameLast24Hours.name()))); break;
            case TIME_FRAME_LAST_7_DAYS: withView(v -> v.setCaption(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.timeFrameLast7Days.name()))); break;
            case TIME_FRAME_LAST_4_WEEKS: withView(v -> v.setCaption(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.timeFrameLast4Weeks.name()))); break;
            case TIME_FRAME_ALL_TIME: withView(v -> v.setCaption(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.timeFrameAllTime.name()))); break;
            default:
                throw new IllegalStateException("BaseFeatureSecondaryPresenter.updateView() currentTimeFrame invalid: " + CURRENT_TIME_FRAME);
        }

        FeatureStats featureStatsForActiveTimeFrame;
        synchronized (statsByTimeFrame) {
            // Read under the same lock the loader writes under.
            featureStatsForActiveTimeFrame = statsByTimeFrame.get(CURRENT_TIME_FRAME);
        }

        boolean showStats = true;
        // A null entry means the stats for this frame are missing or a reload is between clear and
        // refill. Retries run for attemptNum 0 through 3, starting loaders numbered 1 through 4,
        // and the next call with 4 only logs. The retry loaders refresh the view themselves
        // once loaded.
        if (featureStatsForActiveTimeFrame == null) {
            // Retry loading the stats
            if (attemptNum > 3) {
                logger.error("Unable to load the featureStats for the timeframe: {}", CURRENT_TIME_FRAME);
            } else {
                new Thread(new StatsLoader(true, attemptNum + 1)).start();
            }

            showStats = false;
        } else {
            logger.debug("feature={}, timeFrame={}, setting featureStats={}", getFeature().name(), CURRENT_TIME_FRAME, featureStatsForActiveTimeFrame);

            // Draw the loaded stats
            final FeatureStats FEATURE_STATS = featureStatsForActiveTimeFrame;

            withView(v -> v.setValueText(FEATURE_STATS.mainValue));
            withView(v -> v.setUnitText(FEATURE_STATS.mainValueUnits));
            withView(v -> v.setSubValueText(FEATURE_STATS.mainSecondValue));

            withView(v -> v.clearDescription(null));
            withView(v -> v.setDescription(FEATURE_STATS.subValue));
            withView(v -> v.setFootnote(FEATURE_STATS.subValueUnits));

            // Replace the highlighted text with the colored version
            if (StringUtils.isEmpty(FEATURE_STATS.generalSubString)) {
                withView(v -> v.setSubtitle(FEATURE_STATS.generalStatus));
            } else {
                // The colored span covers the first occurrence of generalSubString in
                // generalStatus: for status "Saved 5 MB today" and substring "5 MB", indexOf gives
                // 6 and the length is 4, so the span runs from 6 to 10 in the main brand color.
                final int INSERT_INDEX = FEATURE_STATS.generalStatus.indexOf(FEATURE_STATS.generalSubString);
                final int TEXT_LENGTH = FEATURE_STATS.generalSubString.length();
                final int START_INDEX = INSERT_INDEX;
                final int END_INDEX = INSERT_INDEX + TEXT_LENGTH;

                withView(v -> v.setHighlightedText(FEATURE_STATS.generalStatus, Collections.singletonList(new ColorSpec(MoboConfigInstance.get().getGlobal().getBrandingConfig().getMainColorHex(), START_INDEX, END_INDEX))));
            }
        }

        if (showStats) {
            // Shown and then hidden at once, leaving the indicator hidden after stats are drawn;
            // when the entry was null this block is skipped and the loading state stays as it was.
            withView(BaseFeatureSecondaryView::showLoading);
            withView(BaseFeatureSecondaryView::hideLoading);
            withView(v -> v.setPrimaryEnabled(false));
            withView(v -> v.setSecondaryEnabled(false));

            // Draw the tabs
            final BrandingConfig BRANDING_CONFIG = getBrandingConfig2();
            withView(v -> v.setToggles(true, activeToggle, BRANDING_CONFIG.getGraphToggleActiveBackgroundColHex(), BRANDING_CONFIG.getGraphToggleActiveTextColHex(), BRANDING_CONFIG.getGraphToggleInactiveBackgroundColHex(), BRANDING_CONFIG.getGraphToggleInactiveTextColHex()));
        }
    }

    @Override
    public void applyForeground() {
        super.applyForeground();

        // The secondary text color is applied only when the branding config sets a non-empty value
        // for it.
        if (!StringUtils.isEmpty(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureSecondaryTimeFrameTextColHex())) {
            withView(SecondaryTextColorSetter.INSTANCE);
        }
    }

    public int getSelectedIndex() {
        // With frames [1, 2] and defaultTimeFrame 2 this returns 1; the 24-hour id 0 appears in no
        // list returned here, so it maps to -1.
        return getTimeFrames().indexOf(ChartDataFactory.defaultTimeFrame);
    }

    public List<Integer> getTimeFrames() {
        // Unlimited aggregators offer 7 days, 4 weeks and all time; limited ones add 4 weeks only
        // from 28 collection days up, so 27 days gives [1] and 28 gives [1, 2]. The config is read
        // on every call, and logged on every call for limited ones.
        if (MoboConfigInstance.get().getGlobal().getDataUsageAggregatorConfig().isUnlimited()) {
            return Arrays.asList(TIME_FRAME_LAST_7_DAYS, TIME_FRAME_LAST_4_WEEKS, TIME_FRAME_ALL_TIME);
        } else {
            final int dataAggregationDuration = MoboConfigInstance.get().getGlobal().getDataUsageAggregatorConfig().getDataCollectionDurationDays();
            logger.info("dataAggregationDuration: {}", dataAggregationDuration);

            // If we have less than 28 days of data, only support 7 days
            if (dataAggregationDuration < 28) {
                return Collections.singletonList(TIME_FRAME_LAST_7_DAYS);
            } else {
                return Arrays.asList(TIME_FRAME_LAST_7_DAYS, TIME_FRAME_LAST_4_WEEKS);
            }
        }
    }

    /**
     *
     * @param defaultNumHrs - override if desired in any subclass
     * @return time in milliseconds
     */
    public long resolveCutoffTime(final Integer defaultNumHrs) {
        Long cutoffTime = null;
        // The view's value wins whenever a view is attached; getCutoffTime returns a primitive
        // long, so cutoffTime stays null only when there is no view.
        V view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            cutoffTime = view.getCutoffTime();
        }

        if (cutoffTime == null) {
            // The hour count is negated before it is passed on, so 24 becomes -24; a null count
            // passes null as the hour argument to NetUtils.buildTimeMillis.
            final Integer HOURS_ADJUST = (defaultNumHrs != null ? Integer.valueOf(-defaultNumHrs) : null);

            final long LAST_DAY_CUTOFF = NetUtils.buildTimeMillis(null, null, null, HOURS_ADJUST, 0, 0, 0, 0);
            return LAST_DAY_CUTOFF;
        } else {
            return cutoffTime;
        }
    }

    /**
     * Feature whose name appears in the debug log of drawn stats.
     */
    public abstract FeatureType getFeature();

    /**
     * @return true if the legend and the third stats icon should be shown
     */
    public boolean isSummaryEnabled() {
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The four getters are called on the loader's background thread while the stats map lock is
     * held; the last two are called only when their frame is offered.
     */
    public abstract FeatureStats getLast24HoursStats();

    public abstract FeatureStats getLast7DaysStats();

    public abstract FeatureStats getLast4WeeksStats();

    public abstract FeatureStats getAllTimeStats();
}
