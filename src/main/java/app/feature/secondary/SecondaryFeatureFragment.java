/*
 * Shows a feature's summary values, labels and icons above a ViewPager of chart pages, one per
 * supported time frame, with a two-option graph toggle. onCreate builds the presenter,
 * onCreateView inflates the layout and binds every view field, onViewCreated attaches this
 * fragment as the presenter's view and builds the pages, and onResume and onPause add and remove
 * the page listener. The presenter then drives the screen through the view setters. Page swipes,
 * toggle clicks and pull-to-refresh go back to the presenter. The features list is shared by the
 * pager adapter, the toggle styling and the loading calls.
 */
package app.feature.secondary;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velledex.cacheengine.app.view.CustomSwipeToRefresh;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.chart.timeframe.BaseGraphFragment;
import app.dimens.Dimens;
import app.dimens.DrawableIds;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import app.mvp.BaseFragment;
import app.ui.tint.ColorSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * V is the view type this fragment hands to the presenter; onViewCreated casts this to V, so a
 * subclass must also implement V.
 */
public abstract class SecondaryFeatureFragment<V extends BaseFeatureSecondaryView, P extends BaseFeatureSecondaryPresenter<V>> extends BaseFragment<V, P> implements BaseFeatureSecondaryView, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Chart pages in the order of the presenter's time frames; the pager adapter reads pages and
     * page count from this list, so it must be filled before the adapter is set.
     */
    public final List<BaseGraphFragment> features = new ArrayList<>();
    /**
     * Turns a swipe to another page into a presenter time-frame change; it is registered only
     * between onResume and onPause.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageSelected(int i) {
            // The page position is passed, not the time-frame value that page was built from.
            getPresenter().setTimeFrame(i, true);
        }
    };
    /**
     * Toggle index, 0 or 1, to select at the next onResume; other values are ignored there, and it
     * is reset to null after one use.
     */
    public Integer pendingTab = null;

    /**
     * Android resources
     */
    public View lineBreakStatuses;
    public View mainSecondDivider;
    public View mainSecondLayout;
    public CustomSwipeToRefresh swipeRefresh;
    public TextView lastTimeText;
    public TextView mainValueText;
    public TextView mainValueUnitsText;
    public TextView mainLabelText;
    public TextView mainSecondValueText;
    public TextView mainSecondUnitsText;
    public TextView mainSecondLabelText;
    public TextView subValueText;
    public TextView subValueUnitsText;
    public TextView subLabelText;
    public TextView graphToggleOption1Text;
    public TextView graphToggleOption2Text;
    public TextView generalStatusText;
    public TextView noDataText;
    public RelativeLayout subValueLayout;
    public FeaturePagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public View graphToggleLayout;
    public ImageView mainValueIcon;
    public ImageView mainSecondValueIcon;
    public ImageView subValueIcon;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs here so that getPresenter already has a presenter when onCreateView and
        // onViewCreated use it.
        initPresenter();
    }

    /**
     * Builds the chart page for one time frame from 0 to 3; called once per page each time the
     * view is created.
     */
    public abstract BaseGraphFragment createFeatureItem(int position);

    /**
     * Initializes the presenter.
     */
    public abstract void initPresenter();

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup vg, Bundle bundle) {
        View view = getLayoutInflater().inflate(getLayoutId(), vg, false);
        // Must run before the listeners below, since it is what fills graphToggleOption1Text and
        // graphToggleOption2Text; without it they are null.
        bindBackground(view);

        graphToggleOption1Text.setOnClickListener(new Option1ClickListener(this));
        graphToggleOption2Text.setOnClickListener(new Option2ClickListener(this));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        getPresenter().attachView((V) this);

        getPresenter().onDestroy();

        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setRefreshing(false);

        // Cleared first because the view and its pages are rebuilt each time the fragment's view
        // is recreated.
        features.clear();
        List<BaseGraphFragment> items = new ArrayList<>();
        // Example: time frames [0, 2, 5] give two pages, for 0 and 2; 5 gets none, so a page
        // position can differ from its time-frame value.
        for (Integer timeFrame : getPresenter().getTimeFrames()) {
            // Only the time frames 0 to 3 get a page
            switch (timeFrame) {
                case 0:
                case 1:
                case 2:
                case 3:
                    items.add(createFeatureItem(timeFrame));
                    break;
                default:
                    break;
            }
        }
        features.addAll(items);

        pagerAdapter = new FeaturePagerAdapter(getChildFragmentManager());
        // Converts dp to pixels. At density 2.0, pageMargin is 4 px and leftRightMargin is 48 px,
        // so each side gets 52 px of padding and the neighbouring pages show at the edges.
        int pageMargin = (int) (2 * getResources().getDisplayMetrics().density);
        int leftRightMargin = (int) (24 * getResources().getDisplayMetrics().density);
        viewPager.setPageMargin(pageMargin);
        viewPager.setPadding(leftRightMargin + pageMargin, 0, pageMargin + leftRightMargin, 0);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setClickable(true);
        // Keeps every page resident, so swiping never destroys a page's view.
        viewPager.setOffscreenPageLimit(features.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending toggle is applied only after the presenter's resume work.
        getPresenter().onResume2();

        if (pendingTab != null) {
            if (pendingTab == 0) {
                getPresenter().selectFirstToggle();
            } else if (pendingTab == 1) {
                getPresenter().selectSecondToggle();
            }
        }
        // Cleared here so a later resume does not select the toggle again.
        pendingTab = null;

        // It is removed again in onPause, so repeated resumes do not stack duplicate callbacks.
        if (viewPager != null) viewPager.addOnPageChangeListener(pageChangeListener);

        // Brings the pager and presenter back to the stored selection after resume.
        getPresenter().setTimeFrame(getPresenter().getSelectedIndex(), false);
    }

    @Override
    public void setToggleStyle(int selIndex, String selColor, String selFgColor, String unselColor, String unselFontColor) {
        updateGraphToggle(selIndex, selColor, selFgColor, unselColor, unselFontColor);
        // Only pages whose dataIndex changes get onTimeFrameChanged, so calling again with the
        // same index leaves the pages alone; the toggle index is what gets passed.
        for (int i = 0; i < features.size(); i++) {
            final BaseGraphFragment gF = features.get(i);
            boolean indexChanged = gF.dataIndex != selIndex;
            gF.dataIndex = selIndex;
            if (indexChanged) {
                gF.onTimeFrameChanged(selIndex);
            }
        }
    }

    @Override
    public void setToggles(boolean visible, int selIndex, String selColor, String selFgColor, String unselColor, String unselFontColor) {
        // When hidden, -1 matches neither option in updateGraphToggle, so both options are drawn
        // unselected.
        updateGraphToggle(visible ? selIndex : -1, selColor, selFgColor, unselColor, unselFontColor);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    @Override
    public void setBrandColors(String part, String part2) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as a
        // missing '#'; part colors the spinner, and part2 colors both divider views.
        swipeRefresh.setColorSchemeColors(Color.parseColor(part));
        lineBreakStatuses.setBackgroundColor(Color.parseColor(part2));
        mainSecondDivider.setBackgroundColor(Color.parseColor(part2));
    }

    @Override
    public void setBackgroundColor(String str) {
        super.setBackgroundColor(str);
        noDataText.setBackgroundColor(Color.parseColor(str));
    }

    /**
     * Passes the flag to every page's setNoDataVisible; the fragment's own noDataText is handled
     * by setSecondaryEnabled.
     */
    @Override
    public void setPrimaryEnabled(boolean visible) {
        for (int i = 0; i < features.size(); i++) {
            features.get(i).setNoDataVisible(visible);
        }
    }

    @Override
    public void setSecondaryEnabled(boolean visible) {
        noDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hideFirstIcon(int resId) {
        // Sets the main value icon's image to resId rather than hiding the view.
        mainValueIcon.setImageResource(resId);
    }

    @Override
    public void hideSecondIcon(int resId) {
        subValueIcon.setImageResource(resId);
    }

    @Override
    public void hideThirdIcon(int resId) {
        mainSecondValueIcon.setImageResource(resId);
    }

    @Override
    public void tintFirstIcon(int theme, String selectedLabel) {
        f.e.a.d.d.o.r.b.z0(mainValueIcon, theme, selectedLabel);
    }

    @Override
    public void tintSecondIcon(int theme, String selectedLabel) {
        f.e.a.d.d.o.r.b.z0(subValueIcon, theme, selectedLabel);
    }

    @Override
    public void tintThirdIcon(int theme, String selectedLabel) {
        f.e.a.d.d.o.r.b.z0(mainSecondValueIcon, theme, selectedLabel);
    }

    @Override
    public void setSubtitle(String str) {
        // Sets only the color of lastTimeText; its text comes from setFootnote.
        lastTimeText.setTextColor(Color.parseColor(str));
    }

    @Override
    public void setValueText(String data) {
        mainValueText.setText(data);
    }

    @Override
    public void setSubValueText(String text) {
        mainSecondValueText.setText(text);
    }

    @Override
    public void setDescription(String text) {
        subValueText.setText(text);
    }

    @Override
    public void setUnitText(String text) {
        mainValueUnitsText.setText(text);
    }

    @Override
    public void clearDescription(String placeholder) {
        mainSecondUnitsText.setText(null);
    }

    @Override
    public void setFootnote(String text) {
        lastTimeText.setText(text);
    }

    @Override
    public void setNoStatsMessage(String text) {
        noDataText.setText(text);
    }

    @Override
    public void setHint(String str) {
        // The string is read as HTML, so markup in it is rendered, not shown as literal text.
        generalStatusText.setText(Html.fromHtml(str));
    }

    @Override
    public void setHighlightedText(String text, List<ColorSpec> specs) {
        // BufferType.SPANNABLE makes getText return a Spannable, which is what lets the cast below
        // succeed.
        generalStatusText.setText(text, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) generalStatusText.getText();

        // Each spec colors the characters from primaryColor up to, but not including,
        // secondaryColor with the color in label; for example, 0 and 5 over "Hello world" color
        // "Hello". A range outside the text makes setSpan throw.
        for (ColorSpec spec : specs) {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor(spec.label)), spec.primaryColor, spec.secondaryColor, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void setCaption(String cm) {
        subValueUnitsText.setText(cm);
    }

    @Override
    public void setLegendVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        mainSecondDivider.setVisibility(visibility);
        mainSecondLayout.setVisibility(visibility);

        // Shown: the sub-value block is centred between the values, with left and start alignment
        // removed. Hidden: the block is aligned to the start and left, and centring is cleared by
        // passing 0.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subValueLayout.getLayoutParams();
        if (visible) {
            // Legend is visible
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mainSecondLabelText.setPadding(0, 0, 0, 0);
            subLabelText.setPadding(0, 0, 0, 0);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_START, ViewIds.main_values_layout);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, ViewIds.main_values_layout);

            // The dimension is read in pixels and then passed through applyDimension as dp before
            // being used as a top margin.
            int margin = (int) getResources().getDimension(Dimens.feature_2nd_value_label_margin);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());
            setPaddingOfViewLegacy(mainLabelText, padding);
            setPaddingOfViewLegacy(subLabelText, padding);
        }

        // Setting the params back and requesting layout makes the changed rules take effect.
        subValueLayout.setLayoutParams(params);
        subValueLayout.invalidate();
        subValueLayout.requestLayout();
    }

    /**
     * Sets the top margin of the view when its layout params support margins.
     */
    private void setPaddingOfViewLegacy(View view, int padding) {
        // Views whose params have no margins are left unchanged.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(0, padding, 0, 0);
            view.requestLayout();
        }
    }

    @Override
    public void showLoading() {
        // Each page starts its own data load and shows its own loading state.
        for (BaseGraphFragment bgf : features) {
            bgf.loadData();
        }
    }

    /**
     * A pull on the page reloads the stats and the charts; the spinner stops at once, since the
     * pages show their own loading state.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
        showLoading();
        getPresenter().loadStatsAsync();
    }

    @Override
    public void hideLoading() {
        // pagerAdapter is created only in onViewCreated, so this can be called before it exists.
        if (pagerAdapter == null) return;
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public String pickColor(View view, String textColor, String graphColor, String lastTime) {
        final int id = view.getId();

        // Returns the color for a view found by id: null for the three icons, graphColor for the
        // main value and units texts, lastTime for the last-time text, and textColor for any other
        // view.
        if (id == ViewIds.img_main_value_icon ||
                id == ViewIds.img_main_second_value_icon ||
                id == ViewIds.img_sub_value_icon) {
            return null;
        }
        if (id == ViewIds.txt_main_value ||
                id == ViewIds.txt_main_second_value ||
                id == ViewIds.txt_main_value_units ||
                id == ViewIds.txt_main_second_value_units) {
            return graphColor;
        }
        if (id == ViewIds.txt_last_time) {
            return lastTime;
        }

        return textColor;
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.fragment_feature_secondary;
    }

    @Override
    public void bindBackground(View view) {
        super.bindBackground(view);

        swipeRefresh = view.findViewById(ViewIds.swipe_refresh);
        lastTimeText = view.findViewById(ViewIds.txt_last_time);
        mainValueText = view.findViewById(ViewIds.txt_main_value);
        mainValueUnitsText = view.findViewById(ViewIds.txt_main_value_units);
        mainLabelText = view.findViewById(ViewIds.txt_main_label);
        mainValueIcon = view.findViewById(ViewIds.img_main_value_icon);
        mainSecondDivider = view.findViewById(ViewIds.main_second_value_vert_divider);
        mainSecondLayout = view.findViewById(ViewIds.main_second_value_layout);
        mainSecondValueText = view.findViewById(ViewIds.txt_main_second_value);
        mainSecondUnitsText = view.findViewById(ViewIds.txt_main_second_value_units);
        mainSecondLabelText = view.findViewById(ViewIds.txt_main_second_label);
        mainSecondValueIcon = view.findViewById(ViewIds.img_main_second_value_icon);
        subValueLayout = view.findViewById(ViewIds.sub_value_layout);
        subValueText = view.findViewById(ViewIds.txt_sub_value);
        subValueUnitsText = view.findViewById(ViewIds.txt_sub_value_units);
        subLabelText = view.findViewById(ViewIds.txt_sub_label);
        subValueIcon = view.findViewById(ViewIds.img_sub_value_icon);
        lineBreakStatuses = view.findViewById(ViewIds.line_break_statuses);
        generalStatusText = view.findViewById(ViewIds.txt_general_status);
        graphToggleLayout = view.findViewById(ViewIds.graph_toggle_layout);
        graphToggleOption1Text = view.findViewById(ViewIds.txt_graph_toggle_option_1);
        graphToggleOption2Text = view.findViewById(ViewIds.txt_graph_toggle_option_2);
        viewPager = view.findViewById(ViewIds.view_pager);
        noDataText = view.findViewById(ViewIds.txt_no_data);
    }

    public final void updateGraphToggle(int selIndex, String selColor, String selFgColor, String unselColor, String unselFontColor) {
        f.e.a.d.d.o.r.b.A0(graphToggleLayout, DrawableIds.graph_toggle_background_both, unselColor);

        if (selIndex == 0) {
            f.e.a.d.d.o.r.b.A0(graphToggleOption1Text, DrawableIds.graph_toggle_background_active, selColor);
            graphToggleOption1Text.setTextColor(Color.parseColor(selFgColor));
        } else {
            graphToggleOption1Text.setBackgroundDrawable(null);
            graphToggleOption1Text.setTextColor(Color.parseColor(unselFontColor));
        }

        if (selIndex == 1) {
            f.e.a.d.d.o.r.b.A0(graphToggleOption2Text, DrawableIds.graph_toggle_background_active, selColor);
            graphToggleOption2Text.setTextColor(Color.parseColor(selFgColor));
        } else {
            graphToggleOption2Text.setBackgroundDrawable(null);
            graphToggleOption2Text.setTextColor(Color.parseColor(unselFontColor));
        }
    }

    @Override
    public long getCutoffTime() {
        try {
            // Uses the app's first install time as the cutoff; if that lookup throws, for example
            // because there is no context, the current time is used instead.
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    @Override
    public void setSelectedTimeFrame(int timeFrameIndex) {
        // Does nothing when already on that page; otherwise it jumps without animation, and while
        // the page listener is registered the jump comes back through onPageSelected.
        if (viewPager != null && viewPager.getCurrentItem() != timeFrameIndex) {
            viewPager.setCurrentItem(timeFrameIndex, false);
        }
    }

    /**
     * Serves the fragments held in features instead of creating new ones, so the pages are the
     * same objects that the setters and showLoading update.
     */
    public class FeaturePagerAdapter extends FragmentStatePagerAdapter {

        public FeaturePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Page at the given position
        @Override
        public Fragment getItem(int position) {
            return features.get(position);
        }

        // Number of pages
        @Override
        public int getCount() {
            return features.size();
        }

        // Saved state is only restored when there is more than one page
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // With zero or one page, the saved state is dropped and the page comes straight from
            // features.
            if (getCount() > 1) {
                super.restoreState(state, loader);
            }
        }
    }
}
