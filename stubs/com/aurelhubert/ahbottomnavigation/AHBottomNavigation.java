/*
 * Stand-in for the AHBottomNavigation library (com.aurelhubert:ahbottomnavigation), which Maven
 * Central does not serve: a bottom bar of equal tabs (icon over title) in a horizontal row; a tap
 * selects the tab and tells the listener. Only the members the app calls.
 */
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public enum TitleState { SHOW_WHEN_ACTIVE, ALWAYS_SHOW, ALWAYS_HIDE }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    public interface OnNavigationPositionListener {
        void onPositionChange(int y);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private int currentItem = -1;
    private int accentColor = 0xFF000000;
    private int inactiveColor = 0xFF808080;
    private float activeTextSize = 14;
    private float inactiveTextSize = 12;
    private boolean forceTint;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private OnTabSelectedListener tabSelectedListener;
    /**
     * Never called in this stub, as the bar never moves; the library calls it while its scroll
     * behaviour slides the bar.
     */
    private OnNavigationPositionListener navigationPositionListener;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        rebuild();
    }

    public void removeAllItems() {
        items.clear();
        currentItem = -1;
        rebuild();
    }

    public int getItemsCount() {
        return items.size();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int position) {
        setCurrentItem(position, true);
    }

    /** Selects the tab and tells the tab listener, as a tap does. */
    public void setCurrentItem(int position, boolean useCallback) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        boolean wasSelected = position == currentItem;
        // The tab is selected before the listener hears of it, and the listener's answer is
        // ignored; the library asks first and keeps the old tab when the answer is false.
        currentItem = position;
        refresh();
        if (useCallback && tabSelectedListener != null) {
            tabSelectedListener.onTabSelected(position, wasSelected);
        }
    }

    public View getViewAtPosition(int position) {
        return position >= 0 && position < getChildCount() ? getChildAt(position) : null;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        tabSelectedListener = listener;
    }

    public void setOnNavigationPositionListener(OnNavigationPositionListener listener) {
        navigationPositionListener = listener;
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refresh();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        refresh();
    }

    /** Sizes in pixels. */
    public void setTitleTextSize(float activeSize, float inactiveSize) {
        activeTextSize = activeSize;
        inactiveTextSize = inactiveSize;
        refresh();
    }

    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        refresh();
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        refresh();
    }

    /** The bar does not move with scrolling content. */
    public void setBehaviorTranslationEnabled(boolean enabled) {
    }

    /** The bar is laid out inside the window's content. */
    public void setTranslucentNavigationEnabled(boolean enabled) {
    }

    private void rebuild() {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.addView(new ImageView(getContext()));
            TextView title = new TextView(getContext());
            title.setText(items.get(i).title);
            tab.addView(title);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(position, true);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < getChildCount() && i < items.size(); i++) {
            LinearLayout tab = (LinearLayout) getChildAt(i);
            boolean active = i == currentItem;
            int color = active ? accentColor : inactiveColor;
            ImageView icon = (ImageView) tab.getChildAt(0);
            Drawable drawable = getResources().getDrawable(items.get(i).drawableRes).mutate();
            if (forceTint) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            icon.setImageDrawable(drawable);
            TextView title = (TextView) tab.getChildAt(1);
            title.setTextColor(color);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, active ? activeTextSize : inactiveTextSize);
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW
                    || (titleState == TitleState.SHOW_WHEN_ACTIVE && active);
            title.setVisibility(showTitle ? VISIBLE : GONE);
        }
    }
}
