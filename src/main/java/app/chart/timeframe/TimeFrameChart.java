/*
 * Base for bar-chart fragments that draw usage data over a chosen time frame. Each of the four
 * show callbacks calls drawChart with a TimeFrame code; only the one-day chart asks for vertical
 * labels. drawChart gets series from getDataSets(dataIndex) and derives the y-axis top and five y
 * labels. It then configures an l.a.f.c renderer with colours, margins, bar spacing, axis ranges
 * and labels, and draws the series stacked through LabeledChartRenderer inside a GraphicalView.
 * After adding the view it fills the legend and switches off loading. accumulateSeries is a static
 * helper that makes series cumulative for stacking.
 */
package app.chart.timeframe;

import android.graphics.Color;
import android.graphics.Paint;

import app.prefs.TextUtils2;
import app.dimens.Dimens;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import l.a.f.b;

import org.achartengine.GraphicalView;

/***
 *  Base for Bar graph, depending on time-frame
 */
public abstract class TimeFrameChart extends BaseBarGraphFragment {
	
	/**
	 * Accumulate data-points in series for stacked chart
	 */
	public static void accumulateSeries(List<l.a.e.d_2> seriesList) {
		// Each series i is combined with every later series j, point by point, with y1 + y2 read
		// at the same index k. Every later series therefore needs at least as many points as the
		// earlier one, and the work grows with the square of the series count.
		for(int i = 0; i <seriesList.size(); i++) {
			l.a.e.d_2 series1 = seriesList.get(i);
			for(int j = i+1; j < seriesList.size(); j++) {
				l.a.e.d_2 series2 = seriesList.get(j);
				
				for(int k = 0; k < series1.d(); k++) {
					double y1 = series1.g(k);
					double y2 = series2.g(k);
					// insert the summed point and drop the old one that moved to k + 1
					series1.b(k, series1.f(k), y1+y2);
					series1.i(k + 1);
				}
			}
		}
	}

	@Override
	public void showAllTimeChart() {
		drawChart(ChartDataFactory.TimeFrame.ALL_TIME, false);
		
	}

	@Override
	public void showOneMonthChart() {
		drawChart(ChartDataFactory.TimeFrame.ONE_MONTH, false);
	}

	@Override
	public void showOneDayChart() {
		// Vertical labels also add a bottom margin and rotate the x labels by -90 degrees.
		drawChart(ChartDataFactory.TimeFrame.ONE_DAY, true);
	}

	@Override
	public void showOneWeekChart() {
		drawChart(ChartDataFactory.TimeFrame.ONE_WEEK, false);
	}

	public final void drawChart(int timeFrame, boolean ifVerticalLabels) {

		int numDataPoints = getXAxisMax();
		int graphOption = this.dataIndex;
		List<l.a.e.d_2> seriesList = getDataSets(graphOption);

		//compute ymax
		double ymax = Double.MIN_VALUE;
		// ymax becomes the largest j among the series; with an empty list it stays
		// Double.MIN_VALUE, a tiny positive number.
		for(l.a.e.d_2 series: seriesList) {
			if(series.j > ymax)
				ymax = series.j;
		}
		
		// Truncated to a whole number. For ymax 1000.9, maxY is 1000 and the y labels sit at 0,
		// 250, 500, 750 and 1000.
		double maxY = (int) ymax;
		final List<Pair<Integer, String>> yLabels = new ArrayList<Pair<Integer, String>>();
		boolean abbreviate = isCompact();
		yLabels.add(new Pair<Integer, String>(0, "0"));
		yLabels.add(new Pair<Integer, String>((int) (maxY * 0.25), TextUtils2.formatSize((long)(maxY*0.25), abbreviate)));
		yLabels.add(new Pair<Integer, String>((int) (maxY * 0.5), TextUtils2.formatSize((long)(maxY*0.5), abbreviate)));
		yLabels.add(new Pair<Integer, String>((int) (maxY * 0.75), TextUtils2.formatSize((long)(maxY*0.75), abbreviate)));
		yLabels.add(new Pair<Integer, String>((int) maxY, TextUtils2.formatSize((long)maxY, abbreviate)));

		// x-axis label texts, one per index, come from getColorsForTimeFrame for this time frame.
		List<String> xLabels = getColorsForTimeFrame(timeFrame);

		LOG.debug("Chart: timeFrame={}, numDataPoints={}, graphOption={}, seriesList size={}, maxY={}",
				timeFrame, numDataPoints, graphOption, seriesList.size(),maxY);

		// build renderer
		l.a.f.c mMainRenderer = null;

		List<String> seriesColors = getSeriesColors();

		mMainRenderer = new l.a.f.c();
		// The larger x-axis text is used when there are fewer than four data points.
		float textSize = numDataPoints < 4 ? getContext().getResources().getDimension(Dimens.graph_xaxis_txt_large) : 
			getContext().getResources().getDimension(Dimens.graph_xaxis_txt_small);

		ArrayList<Pair<String, String>> axisPairs = new ArrayList<Pair<String, String>>();
		for (int i= 0; i< seriesList.size(); i++) {
			b r = new l.a.f.d_2();
			// Colours cycle by modulo: with three colours, series 3 reuses colour 0. The legend
			// pairs each series' e value with the same colour string.
			int cId = i % seriesColors.size();
			String color = seriesColors.get(cId);
			r.e = Color.parseColor(color);
			r.f = false;
			mMainRenderer.r.add(r);
			axisPairs.add(new Pair<String, String>(seriesList.get(i).e, color));
		}
		
		mMainRenderer.o = false;
		mMainRenderer.p = false;
		mMainRenderer.h = true; // draw axis
		
		mMainRenderer.Z = Color.parseColor(getForegroundColorHex());
		mMainRenderer.q = getBrandingConfig().isGraphShowYGrid();

		int marginLeft = (int) getContext().getResources().getDimension(Dimens.graph_margin_side_axis_start);
		// The bottom margin is non-zero only for vertical labels.
		int marginBottom = ifVerticalLabels ? (int) getContext().getResources().getDimension(Dimens.graph_margin_bottom_vertical_labels) : 0;
		int marginRight = (int) getContext().getResources().getDimension(Dimens.graph_margin_side_axis_end);
		mMainRenderer.t = new int[] { 0, marginLeft, marginBottom, marginRight};
		
		// Background color.
		mMainRenderer.V = Color.parseColor(getBackgroundColorHex());
		
		int chartContentWidth = getChartWidth() - marginLeft - marginRight;
		// Bar sizing depends on point count. One point gives 10% of the content width and U=2, and
		// 0, 2 or 3 points give 15% and U=1. Otherwise 75% of the width is split evenly, e.g. 800
		// px and 12 points give 50.
		if(numDataPoints == 1) {
			mMainRenderer.i0 = (int) (chartContentWidth * 0.1f);
			mMainRenderer.U = 2;
		} else if (numDataPoints < 4){
			mMainRenderer.i0 = (int) (chartContentWidth * 0.15f);
			mMainRenderer.U = 1;
		} else {
			float f =  (float) ((0.75f *chartContentWidth) / (1f* numDataPoints));
			mMainRenderer.i0 = (int) f;
			mMainRenderer.U = 0.3d;
		}

		// axis
		mMainRenderer.g = false;
		mMainRenderer.f = Color.argb(0, 255, 255, 255);
		mMainRenderer.i = Color.parseColor(getForegroundColorHex());

		mMainRenderer.o(-1, 0);
		mMainRenderer.n(getXAxisMax(), 0);

		mMainRenderer.x = false;
		mMainRenderer.Q = false;
		mMainRenderer.R = false;
		mMainRenderer.Q = false;
		mMainRenderer.R = false;
		mMainRenderer.S = false;
		mMainRenderer.T = false;
		mMainRenderer.S = false;
		mMainRenderer.T = false;
		mMainRenderer.m = false;

		mMainRenderer.A = false;
		mMainRenderer.L = 0;
		mMainRenderer.W = ifVerticalLabels? -90f : 0f;
		
		// x label color
		mMainRenderer.g0 = Color.parseColor(getForegroundColorHex());
		// The cast applies to maxY before the 1.1f multiply, so a maxY of 1000 passes 1100.0f.
		mMainRenderer.p((int) maxY * 1.1f, 0);

		mMainRenderer.l_3 = textSize;

		// label texts
		for(int i=0; i < xLabels.size(); i++) {
			
			// Label i goes to x index i, in list order.
			mMainRenderer.e(i, xLabels.get(i));
		}
		mMainRenderer.M = 0;
		
		mMainRenderer.M = 0;
		// y-axis label color and labels, padded with a trailing space
		mMainRenderer.h0[0] = Color.parseColor(getForegroundColorHex());
		for(Pair<Integer, String> p: yLabels) {
			if(p != null && p.first != null)
				mMainRenderer.f(p.first, app.util.FormatHelper.concat(p.second, " "));
		}

		mMainRenderer.r(Paint.Align.RIGHT);//LEFT, RIGHT,CENTER

		// load data
		l.a.e.c dataSets = new l.a.e.c();
		synchronized (dataSets) {
			// The dataset holds the series in seriesList order, which is also the legend order.
			dataSets.e.addAll(seriesList);
		}
		
		// build chart

		final LabeledChartRenderer charte = new LabeledChartRenderer(dataSets, mMainRenderer, l.a.d.b.a.STACKED);
		charte.verticalLabels = ifVerticalLabels;
		charte.showYGrid = getBrandingConfig().isGraphShowYGrid();
		final GraphicalView chartView = new GraphicalView(getContext(), charte);
		
		// The view is added before the legend is populated and the loading indicator is hidden.
		addChartView(chartView);
		populateLegend(axisPairs);

		setContentVisible(visible);
		setLoadingVisible(false);

	}

}
