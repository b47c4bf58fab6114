/*
 * Base for the chart fragments: it inflates the layout named by getLayoutId and binds the shared
 * card, title, chart, no-data and loading views. It colours those views from the global branding
 * config and sets the title text by timeFrame. Subclasses override bindViews, loadData and
 * onTimeFrameChanged. They use isViewReady, setLoadingVisible, setNoDataVisible and addChartView
 * to guard and swap what is shown. The timeFrame field is read in onViewCreated and when drawing,
 * so it must be set before the view is created.
 */
package app.chart.timeframe;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import f.e.a.d.d.o.r.b;
import app.dimens.ViewIds;
import app.mvp.MvpView;

public abstract class BaseGraphFragment extends Fragment implements MvpView {

	/**
	 * The four time frames; the bar subclass switches on these in getXAxisMax and updateChart, and
	 * onViewCreated uses them to pick the title text.
	 */
	protected static final int TIME_FRAME_ONE_DAY = 0;
	protected static final int TIME_FRAME_ONE_WEEK = 1;
	protected static final int TIME_FRAME_ONE_MONTH = 2;
	protected static final int TIME_FRAME_ALL_TIME = 3;

	public int dataIndex;
	public int timeFrame;

    public CardView cardView;
    public TextView graphTypeText;
    public TextView titleText;
    public LinearLayout chartParent;
    public View noDataView;
    public ImageView noDataImage;
    public View loadingView;
    public TextView loadingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        final int layoutId = this.getLayoutId();

        // bindViews runs here, before onViewCreated uses the bound views.
        final View view = getLayoutInflater().inflate(layoutId, container, false);
        this.bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Assumes the layout contains the card, no-data, loading, title and image views;
        // findViewById returns null for a missing id, and the calls below would then throw.
        final String  hex = getBackgroundColorHex();
        final String  foreGround = getForegroundColorHex();
        final int background = Color.parseColor(hex);
        final int foreGroundColor = Color.parseColor(foreGround);
        this.cardView.setCardBackgroundColor(background);
        this.noDataView.setBackgroundColor(background);
        this.loadingView.setBackgroundColor(background);
        this.graphTypeText.setTextColor(foreGroundColor);

        this.loadingText.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.loading.name()));
        this.loadingText.setTextColor(foreGroundColor);
        final int inactiveColor = Color.parseColor(getBrandingConfig().getGraphToggleInactiveBackgroundColHex());
        // Only when the image has a drawable is it passed, with the inactive toggle colour,
        // through b.y0 and set back.
        final Drawable drawable = this.noDataImage.getDrawable();
        if (drawable != null) {
            this.noDataImage.setImageDrawable(b.y0(drawable, inactiveColor));
        }


        final int timeFrame = this.timeFrame;
        String graphText;
        // An unknown timeFrame returns early and leaves the title text as it was inflated.
        switch (timeFrame) {
            case TIME_FRAME_ONE_DAY:
                graphText=LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.oneDayTrend.name());
                break;
            case TIME_FRAME_ONE_WEEK:
                graphText=LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.oneWeekTrend.name());
                break;
            case TIME_FRAME_ONE_MONTH:
                graphText=LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.oneMonthTrend.name());
                break;
            case TIME_FRAME_ALL_TIME:
                graphText=LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.allTimeTrend.name());
                break;
            default:{
                return;
            }
        }

        graphTypeText.setText(graphText);
    }
    public void bindViews(View view) {
        this.cardView = (CardView) view.findViewById(ViewIds.v_background);
        this.graphTypeText = (TextView) view.findViewById(ViewIds.txt_graph_type_and_time);
        this.titleText = (TextView) view.findViewById(ViewIds.txt_graph_title);
        this.chartParent = (LinearLayout) view.findViewById(ViewIds.chart_parent);
        this.noDataView = view.findViewById(ViewIds.v_no_data);
        this.noDataImage = (ImageView) view.findViewById(ViewIds.img_no_data);
        this.loadingView = view.findViewById(ViewIds.v_loading);
        this.loadingText = (TextView) view.findViewById(ViewIds.txt_loading);
    }
    /**
     * True only when the fragment is added, not hidden and not being removed, its root view is
     * attached to a window and visible, and the activity exists and is neither finishing nor
     * destroyed. Loads and redraws are skipped otherwise.
     */
    public boolean isViewReady() {
        return isAdded() && isAdded() && !isHidden() &&
                ( getView() != null
                        && getView().getWindowToken() != null
                        && getView().getVisibility() ==
                        View.VISIBLE)
                && !isRemoving() && getContext() != null
                && this.getActivity() != null &&
                !this.getActivity().isFinishing() &&
                !this.getActivity().isDestroyed();
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void onTimeFrameChanged(int timeFrame) {
    }
    public void loadData() {
    }

    public BrandingConfig getBrandingConfig() {
        return MoboConfigInstance.get().getGlobal().getBrandingConfig();
    }
    public String getBackgroundColorHex() {
        return this.getBrandingConfig().getGraphBackgroundColorHex();
    }

    public String getForegroundColorHex() {
        return this.getBrandingConfig().getGraphForegroundColorHex();
    }
    /**
     * 220dp in pixels, with 500 used when that is under 330: density 1 gives 220 and so 500,
     * density 1.5 gives 330, and density 2 gives 440.
     */
    public int getChartWidth() {
        final DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
        final int minWidth = (int)(220.0f * displayMetrics.density);
        final int width = (minWidth < 330) ? 500 : minWidth;
        return width;
    }
    /**
     * The null checks let these run before bindViews or after the view is gone.
     */
    public void setLoadingVisible(boolean visible) {
        if (this.loadingView == null) {
            return;
        }
        this.loadingView.setVisibility(visible ? View.VISIBLE:View.GONE);
    }
    public void setNoDataVisible(boolean visible) {
        if(this.noDataView != null) {
            this.noDataView.setVisibility(
                    visible ? View.VISIBLE : View.GONE
            );
        }
    }
    /**
     * Removes any previous chart so that only one chart view is shown, and paints the new view in
     * the background colour.
     */
    public void addChartView(final View view) {
        this.chartParent.removeAllViews();
        final String hex = this.getBackgroundColorHex();
        final int background = Color.parseColor(hex);
        view.setBackgroundColor(background);
        this.chartParent.addView(view);
    }

    public abstract int getLayoutId();

    /**
     * Implemented by LoadCallback, which redraws the chart and clears the owner's loadScheduled
     * flag.
     */
    public interface LoadListener {

        void onLoadComplete();
    }
}
