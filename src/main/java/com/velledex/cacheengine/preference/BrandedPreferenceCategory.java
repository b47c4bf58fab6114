/*
 * Preference category header drawn from a custom layout, with a configurable title colour and
 * divider line colour. Every constructor creates a LayoutInflater from its context, which
 * onCreateView uses to inflate the header layout without calling the superclass. onBindView finds
 * the title and the divider in that layout. It reapplies the stored title colour and, when
 * lineColor is set, paints the divider background.
 */
package com.velledex.cacheengine.preference;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dimens.LayoutRes;
import app.dimens.ViewIds;

public class BrandedPreferenceCategory extends PreferenceCategory {

    /**
     * Stored so that a colour set before binding is applied in onBindView.
     */
    public String titleColor;
    public String lineColor;
    public TextView titleView;
    public View lineBreakView;
    public LayoutInflater inflater;

    public BrandedPreferenceCategory(Context context) {
        super(context);
        this.initInflater(context);
    }

    public BrandedPreferenceCategory(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initInflater(context);
    }

    public BrandedPreferenceCategory(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.initInflater(context);
    }

    @TargetApi(21)
    public BrandedPreferenceCategory(Context context, AttributeSet attributeSet, int i, int i2) {
        super(context, attributeSet, i, i2);
        this.initInflater(context);
    }

    /**
     * Has to run in every constructor, because onCreateView uses inflater without a null check.
     */
    public final void initInflater(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setTitleColor(String string) {
        this.titleColor = string;
        if (this.titleView != null) {
            this.titleView.setTextColor(Color.parseColor(string));
            this.titleView.setTypeface(this.titleView.getTypeface(), 1);
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        this.titleView = (TextView)view.findViewById(16908310);
        if (this.titleColor != null) {
            this.setTitleColor(this.titleColor);
        }
        this.lineBreakView = view.findViewById(ViewIds.v_line_break_top);
        if (this.lineColor != null) {
            this.lineColor = this.lineColor;
            // The lookup gives null if the inflated layout has no view with that id, and then
            // painting is skipped.
            if (this.lineBreakView != null) {
                this.lineBreakView.setBackgroundColor(Color.parseColor(this.lineColor));
            }
        }
    }

    @Override
    @SuppressLint(value={"MissingSuperCall"})
    public View onCreateView(ViewGroup viewGroup) {
        // attachToRoot is false, so the view is returned unattached for the list to add itself.
        return this.inflater.inflate(LayoutRes.item_pref_category, viewGroup, false);
    }
}
