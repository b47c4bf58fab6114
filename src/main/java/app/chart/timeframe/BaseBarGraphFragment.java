/*
 * Draws a single-series bar chart for one of four time frames and keeps its legend in step with
 * it. Loading starts in loadData, which waits until the fragment is resumed and then hands
 * RefreshTask to a new thread. The subclass's loadAsync reports back through LoadCallback, which
 * posts updateChart to the UI thread. updateChart picks a show method by timeFrame; each one
 * fetches series 0 and the bucket names and passes them to drawChart. drawChart builds the
 * renderer, replaces the chart view and rebuilds the legend, then reapplies the stored visible
 * flag.
 */
package app.chart.timeframe;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velledex.cacheengine.app.view.CustomAppLegendLabelView;
import com.velledex.cacheengine.app.view.CustomLegendLabelView;
import com.velledex.cacheengine.app.view.FlowLayout;

import app.prefs.TextUtils2;
import app.logging.LoggerProvider;
import app.dimens.Dimens;
import app.dimens.DrawableIds;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import app.datausage.stats.aggregation.StatsAggregator;
import app.datausage.stats.aggregation.TimeRange;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import l.a.f.b;

import org.achartengine.GraphicalView;
import org.slf4j.Logger;

public abstract class BaseBarGraphFragment extends BaseGraphFragment {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(BaseBarGraphFragment.class.getSimpleName());


    public View legendHolder;
    public ViewGroup legendContainer;
    public FlowLayout legendFlow;

    /**
     * Last value given to setContentVisible; drawChart passes it back in so a redraw keeps the
     * legend hidden or shown as before.
     */
    public boolean visible = true;
    /**
     * Set by loadData when it is called before the fragment is resumed; onResume clears it and
     * retries the load.
     */
    public boolean pendingLoad = false;

    /**
     * Becomes true on the first load that gets past the resume check, so later loads skip both the
     * resume check and the loading indicator.
     */
    public boolean dataLoaded = false;
    /**
     * Set by RefreshTask before it calls loadAsync and cleared by LoadCallback once the load
     * completes; while it is set, further runs of loadTask do nothing.
     */
    public boolean loadScheduled = false;
    /**
     * RefreshTask holds this lock around each loadAsync call.
     */
    public final Object loadLock = new Object();

    /**
     * Created once per fragment and run on a new thread by each loadData call that passes the
     * resume check.
     */
    public Runnable loadTask = new RefreshTask(this);

    /**
     * The legend container shows only in legend mode 0 and the flow layout only in mode 1; any
     * other mode hides both. The null checks allow calls before bindViews.
     */
    public void setContentVisible(boolean visible) {
        this.visible = visible;
        if (legendHolder != null) {
            legendHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (legendContainer != null) {
            legendContainer.setVisibility(visible && (getLegendMode() == 0 ) ? View.VISIBLE : View.GONE);
        }
        if (legendFlow != null) {
            legendFlow.setVisibility(visible && (getLegendMode()==1 )? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs a created view and context, because getContext, chartParent and the legend views are
     * used without checks. A series whose d() is 0 only shows the no-data view and leaves any
     * earlier chart in place. categories gives the X labels by index and colorHex the bar and
     * legend colour. vertical rotates the labels and selects the vertical-label bottom margin.
     * showAxis adds Y labels and axis margins, and binary is passed to TextUtils2.formatSize.
     */
    public final void drawChart(
            final l.a.e.d_2 dataSeries,
            final List<String> categories,
            String colorHex, boolean vertical, boolean showValues,boolean showAxis,final boolean binary) {
        if (dataSeries.d() == 0) {
            setNoDataVisible(true);
            return;
        }

        final l.a.f.c renderer = new l.a.f.c();

        // Determine text sizes
        int maxNumCategories = dataSeries.d();
        float labelsTextSize;
        // The count from d() sets the label size: 3 gives 12sp, 5 gives 10sp and 12 gives 7sp.
        if(maxNumCategories < 4) {
            labelsTextSize = 12;
        } else if(maxNumCategories < 10) {
            labelsTextSize = 10;
        } else {
            labelsTextSize = 7;
        }
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float valuesTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, labelsTextSize, metrics);
        float scaleFactor = 1.1F;
        // axisTextSize is 10% larger, so a 10sp label size gives 11sp; both sizes are converted
        // from sp to pixels with the display metrics.
        float axisTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, labelsTextSize*scaleFactor, metrics);

        // Series information
        final b seriesRenderer = new l.a.f.d_2();
        // Color.parseColor throws IllegalArgumentException for a colorHex it cannot parse, before
        // anything is drawn.
        seriesRenderer.e = Color.parseColor(colorHex);
        seriesRenderer.f = showValues;
        seriesRenderer.g = axisTextSize;
        seriesRenderer.h = Paint.Align.CENTER;
        // Bar value labels use byte formatting; binary selects the unit base passed to
        // TextUtils2.formatSize.
        seriesRenderer.k = new NumberFormat(){
            @Override
            public StringBuffer format(double v, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                stringBuffer.append(TextUtils2.formatSize((long) v,binary));
                return stringBuffer;
            }

            @Override
            public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                stringBuffer.append(TextUtils2.formatSize(l,binary));
                return stringBuffer;
            }

            @Override
            public Number parse(String s, ParsePosition parsePosition) {
                return Long.parseLong(s);
            }
        };

        renderer.r.add(seriesRenderer);

        // Chart Properties
        renderer.o = false;
        renderer.p = false;
        renderer.h = showAxis;
        renderer.q = false;
        renderer.i = Color.parseColor(getForegroundColorHex());
        final int default_margin_top=Dimens.graph_margin_top_axis; final int default_margin_side=Dimens.graph_margin_side_axis_start; final int default_margin_bottom=Dimens.graph_margin_bottom_vertical_labels; final int default_margin_end=Dimens.graph_margin_side_axis_end;
        final int margin_top=Dimens.graph_margin_top; final int margin_side=Dimens.graph_margin_side_no_axis; final int margin_bottom=Dimens.graph_margin_bottom_no_labels; final int margin_end=Dimens.graph_margin_side_no_axis;
        // The top, start and end margins follow showAxis, but the bottom margin follows vertical.
        // Each holds a dimension resource id, which is resolved to pixels below.
        final int margin_top_value=showAxis?default_margin_top:margin_top;
        final int margin_side_value=showAxis?default_margin_side:margin_side;
        final int margin_bottom_value=vertical?default_margin_bottom:margin_bottom;
        final int margin_end_value=showAxis?default_margin_end:margin_end;

        // Side margins in pixels, also used for the bar width below
        final int margin_side_px = (int) getContext().getResources().getDimension(margin_side_value);
        final int margin_end_px = (int) getContext().getResources().getDimension(margin_end_value);
        // Margins are passed in the order top, side, bottom, end.
        renderer.t = new int[]{(int)getContext().getResources().getDimension(margin_top_value), margin_side_px, (int)getContext().getResources().getDimension(margin_bottom_value), margin_end_px};
        final int ZedHexCode = Color.parseColor(getForegroundColorHex());
        renderer.V = ZedHexCode;


        // Bar width from the width left between the side margins
        final int availableChartSpace = getChartWidth()-margin_side_px-margin_end_px;
        // One category gets 10% of the space (44px of 440), and fewer than three category labels
        // get 15% (66px). Otherwise 75% is shared between the categories, so 7 gives 330/7 = 47px
        // after truncation. The first test uses d(), the second the size of the categories list.
        if (maxNumCategories==1) {
            renderer.i0 = (int) ((availableChartSpace * 0.10F));
            renderer.U = 2;
        }else if (categories.size()<3){
            renderer.i0 = (int) ((availableChartSpace * 0.15F));
            renderer.U = 1;
        }else{
            renderer.i0 = (int) ((availableChartSpace * 0.75F) / (maxNumCategories * 1F));
            renderer.U = 0.3;
        }

        renderer.g = false;

        renderer.f = Color.argb(0, 255, 255, 255);  // transparent

        // Setup axes
        renderer.o(-1, 0);
        renderer.n(getXAxisMax(), 0);	// Set X Axis Max
        renderer.x = false;
        renderer.Q = false;
        renderer.R = false;
        renderer.Q = false;
        renderer.R = false;
        renderer.S = false;
        renderer.T = false;
        renderer.S = false;
        renderer.T = false;
        renderer.m = false;
        renderer.A = false;
        renderer.L = 0;
        renderer.W = vertical ? -90:0;	// Label is rotated for vertical
        renderer.g0 = Color.parseColor(getForegroundColorHex());

        // Example: a j of 1000 gives 50 of padding and 1050; with vertical or showValues it
        // becomes 1102.5. Every show method here passes showValues true, so they all get the extra
        // 5%.
        double graphTopPadding = (dataSeries.j * 0.05);
        double graphMax = dataSeries.j + graphTopPadding;
        graphMax = (vertical || showValues) ? graphMax * 1.05 : graphMax;
        renderer.p(graphMax, 0);

        renderer.l_3 = valuesTextSize;

        // Each label is set at its list index, so category i lines up with X value i.
        for(int i = 0; i < categories.size(); i++) {
            renderer.e(i, categories.get(i));
        }

        renderer.M = 0;
        // With showAxis, labels go at 0, j and half of j. The last two use the same byte formatter
        // and binary flag as the bar values, so j=2048 gets labels at 0, 2048 and 1024.
        if (showAxis) {
            renderer.M = 0;
            renderer.h0[0] = Color.parseColor(getForegroundColorHex());

            renderer.f(0D, "0");
            renderer.f(dataSeries.j, TextUtils2.formatSize((long) dataSeries.j,binary));
            renderer.f(dataSeries.j * 0.5, TextUtils2.formatSize((long) (dataSeries.j * 0.5),binary)); // 50%
        }
        renderer.r(Paint.Align.RIGHT);

        // DataSet
        l.a.e.c dataset = new l.a.e.c();
        dataset.a(dataSeries);

        // The chart
        final LabeledChartRenderer chartRenderer = new LabeledChartRenderer(dataset, renderer,
                l.a.d.b.a.DEFAULT);
        chartRenderer.labelColor = Color.parseColor(getBackgroundColorHex());
        chartRenderer.verticalLabels = vertical;
        // Bar labels are drawn in the background colour. The view goes to addChartView, which
        // first removes any previous chart.
        final GraphicalView chartView = new GraphicalView(getContext(), chartRenderer);
        addChartView(chartView);

        // The legend gets one entry, with the series field e as the name and colorHex as the
        // colour; populateLegend skips it if either is empty.
        List<androidx.core.util.Pair<String,String>> seriesList = new ArrayList<androidx.core.util.Pair<String,String>>();
        seriesList.add(new androidx.core.util.Pair<String,String>(dataSeries.e,colorHex));
        populateLegend(seriesList);

        // Reapplied last so the newly filled legend matches the stored visibility and the current
        // legend mode.
        setContentVisible(visible);
    }

    /**
     * The show methods differ only in the time frame used for category names and in the vertical
     * flag, which only the one-day chart sets. All of them fetch series 0 with dataIndex, show
     * values, hide the axis, take binary from isCompact and then hide the loading view.
     */
    public void showAllTimeChart() {
        l.a.e.d_2 allTimeSeries = getDataSet(0, dataIndex);

        drawChart(allTimeSeries,
                getColorsForTimeFrame(TIME_FRAME_ALL_TIME),getSeriesColors().get(0), false, true,false,isCompact());
        this.setLoadingVisible(false);
    }

    public void showOneMonthChart() {
        l.a.e.d_2 oneMonthSeries = this.getDataSet(0, dataIndex);
        drawChart(oneMonthSeries, this.getColorsForTimeFrame(TIME_FRAME_ONE_MONTH),getSeriesColors().get(0), false, true,false,isCompact());
        setLoadingVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a load that loadData put off because the fragment was not yet resumed.
        if (pendingLoad) {
            LOG.debug("Chart: timeFrame={} loading on resume", timeFrame);
            pendingLoad = false;
            loadData();
        }
    }

    public void showOneDayChart() {
        l.a.e.d_2 oneDaySeries = this.getDataSet(0, dataIndex);
        drawChart(oneDaySeries, this.getColorsForTimeFrame(TIME_FRAME_ONE_DAY),getSeriesColors().get(0), true, true,false,isCompact());
        setLoadingVisible(false);
    }

    public void showOneWeekChart() {
        l.a.e.d_2 oneWeekSeries = this.getDataSet(0, dataIndex);
        drawChart(oneWeekSeries, this.getColorsForTimeFrame(TIME_FRAME_ONE_WEEK),getSeriesColors().get(0), false, true,false,isCompact());
        setLoadingVisible(false);
    }

    @Override
    public void bindViews(View view) {
        super.bindViews(view);

        legendHolder = view.findViewById(ViewIds.legend_holder);
        legendContainer = (ViewGroup) view.findViewById(ViewIds.graph_legend);
        legendFlow = (FlowLayout)view.findViewById(ViewIds.graph_legend_flow);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.fragment_graph_bar_chart;
    }

    @Override
    public void onTimeFrameChanged(int timeFrame) {
        updateChart();
    }

    @Override
    public void loadData() {
        // 4 is the fragment's resumed state
        boolean isResumed = isResumed();
        boolean hasData = hasData();
        boolean canContinue = isViewReady();

        LOG.debug("Chart: hasLoadedData={}, timeframe={}, isResumed={}, hasData={}, canContinue={}",
                dataLoaded, timeFrame, isResumed, hasData, canContinue);

        if (!dataLoaded && !isResumed) {
            pendingLoad = true;
            return;
        }

        setLoadingVisible(!dataLoaded);
        dataLoaded = true;

        new Thread(loadTask).start();
    }

    public abstract List<l.a.e.d_2> getDataSets(int timeFrame);

    /**
     * The show methods always ask for series 0 and pass dataIndex as the second argument.
     */
    public abstract l.a.e.d_2 getDataSet(int seriesIndex, int timeFrame);

    public abstract boolean hasData();

    /**
     * setContentVisible shows legendContainer for 0 and legendFlow for 1; populateLegend uses
     * legendFlow for any value other than 0.
     */
    public int getLegendMode() {
        return 0;
    }

    /**
     * updateChart treats 0 as no data, so the default of 1 always draws.
     */
    public int getDataSetCount() {
        return 1;
    }

    /**
     * Returns a fixed-size list over the branding colour array; the show methods use only the
     * first entry.
     */
    public List<String> getSeriesColors() {
        String[] defaultColors = getBrandingConfig().getGraphSeriesColorHexes();
        return Arrays.asList(defaultColors);
    }

    /**
     * Called on a RefreshTask worker thread with loadLock held. loadScheduled stays set until the
     * listener's onLoadComplete runs, so the listener has to be called before later loads can
     * proceed.
     */
    public abstract void loadAsync(LoadListener listener);

    public abstract boolean isCompact();

    /**
     * Returns the name of each of the time range's buckets in order, and drawChart uses them as
     * category labels.
     */
    public List<String> getColorsForTimeFrame(int timeFrame) {
        TimeRange timeRange = ChartDataFactory.buildTimeFrame(timeFrame);
        ArrayList<String> colors = new ArrayList<>(timeRange.buckets.size());

        for(StatsAggregator.Span span : timeRange.buckets) {
            colors.add(span.name);
        }
        return colors;
    }

    /**
     * Returns one more than the last bucket index: 24 for one day, 7 for one week, 4 for one month
     * and 12 for all time. Any other timeFrame throws, and drawChart does not catch it.
     */
    public int getXAxisMax() {
        switch (this.timeFrame) {
            case TIME_FRAME_ONE_DAY:
                // Hours of the day
                return 23 + 1;
            case TIME_FRAME_ONE_WEEK:
                // Days of the week
                return 6 + 1;
            case TIME_FRAME_ONE_MONTH:
                // Weeks in a month
                return 3 + 1;
            case TIME_FRAME_ALL_TIME:
                // Months of the year
                return 11 + 1;
            default:
                throw new IllegalStateException("BaseBarGraphFragment.getXAxisMax() timeframe not valid: " + timeFrame);
        }
    }

    /**
     * Must run on the UI thread, and LoadCallback posts it there. It returns without change when
     * the view is not ready. A timeFrame outside the four constants hides the no-data view and
     * draws nothing.
     */
    public final void updateChart() {
        if (!isViewReady()) {
            return;
        }

        setLoadingVisible(false);
        if (getDataSetCount() == 0) {
            LOG.debug("Chart: timeFrame={} showing no data", timeFrame);
            setGraphVisible(false);
            setNoDataVisible(true);
            return;
        }

        setGraphVisible(true);
        setNoDataVisible(false);

        switch (timeFrame) {
            case TIME_FRAME_ONE_DAY:
                showOneDayChart();
                break;
            case TIME_FRAME_ONE_WEEK:
                showOneWeekChart();
                break;
            case TIME_FRAME_ONE_MONTH:
                showOneMonthChart();
                break;
            case TIME_FRAME_ALL_TIME:
                showAllTimeChart();
                break;
        }
    }

    /**
     * The null check on chartParent also guards graphTypeText and titleText, which bindViews binds
     * together; the legend is updated either way.
     */
    public void setGraphVisible(boolean visible) {
        if (this.chartParent != null) {
            this.chartParent.setVisibility(visible ? View.VISIBLE : View.GONE);
            this.graphTypeText.setVisibility(visible ? View.VISIBLE : View.GONE);
            this.titleText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        setContentVisible(visible);
    }

    /**
     * Clears the active legend and adds one view per (name, colour hex) pair, in list order. A
     * pair with an empty name or colour is skipped after its view is inflated. The active legend
     * view must be bound.
     */
    public void populateLegend(List<androidx.core.util.Pair<String, String>> colors) {
        ViewGroup activeLegend = getLegendMode() == 0?legendContainer:legendFlow;
        if (usesAppLegend()) {

            activeLegend.removeAllViews();
            final LayoutInflater inflater = getLayoutInflater();
            for(int i = 0; i < colors.size(); i++) {
                androidx.core.util.Pair<String,String> item = colors.get(i);

                CustomAppLegendLabelView legendItem = (CustomAppLegendLabelView)inflater.inflate(LayoutRes.custom_graph_legend_app_side, null);
                if(TextUtils2.isEmptyString(item.first) || TextUtils2.isEmptyString(item.second)) {
                    // Do not want to render empty legend
                    continue;
                }
                legendItem.setLegendApp(item.first);
                // The entry whose name matches the aggregator's other label, ignoring case, gets
                // the others icon in its colour and the other-label flag.
                boolean isOthers=item.first.equalsIgnoreCase(StatsAggregator.otherLabel());
                final String iconColorHex = item.second;
                // The inflated view may not have looked up its children yet, so appIcon is found
                // on demand before use.
                if (legendItem.appIcon == null) {
                    legendItem.findViews();
                }
                legendItem.useOtherLabel = isOthers;
                if (isOthers) {
                    legendItem.appIcon.setVisibility(View.VISIBLE);
                    f.e.a.d.d.o.r.b.z0(legendItem.appIcon, DrawableIds.ic_app_others, iconColorHex);
                    legendItem.updateLabel();
                }
                legendItem.setColorHex(item.second);
                activeLegend.addView(legendItem);
            }
        } else {

            activeLegend.removeAllViews();
            final LayoutInflater inflater = getLayoutInflater();
            for(int i = 0; i < colors.size(); i++) {
                androidx.core.util.Pair<String,String> item = colors.get(i);

                CustomLegendLabelView legendItem = (CustomLegendLabelView)inflater.inflate(LayoutRes.custom_graph_legend_label_and_col, null);
                if(TextUtils2.isEmptyString(item.first) || TextUtils2.isEmptyString(item.second)) {
                    // Do not want to render empty legend
                    continue;
                }
                legendItem.setLegendName(item.first);
                legendItem.setLegendColor(item.second);
                legendItem.setLegendNameTextColor(getForegroundColorHex());
                activeLegend.addView(legendItem);
            }
        }
    }

    /**
     * When true, populateLegend uses app-style legend items instead of name-and-colour labels.
     */
    public boolean usesAppLegend() {
        return false;
    }
}
