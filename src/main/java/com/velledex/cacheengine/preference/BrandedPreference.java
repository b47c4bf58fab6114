/*
 * Plain preference whose title and summary text colour can be set as a string through Brandable.
 * applyTextColor stores the colour and paints any views already bound. onBindView finds the views
 * again for each bound row and repaints them, so colouring before or after binding gives the same
 * result.
 */
package com.velledex.cacheengine.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.engine.core.branding.Brandable;

public class BrandedPreference extends Preference implements Brandable {

    /**
     * Null until applyTextColor is called; while it is null, onBindView leaves the default text
     * colours.
     */
    public String textColor;
    public TextView titleView;
    public TextView summaryView;

    public BrandedPreference(Context context) {
        super(context);
    }

    public BrandedPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BrandedPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @TargetApi(value=21)
    public BrandedPreference(Context context, AttributeSet attributeSet, int i, int i2) {
        super(context, attributeSet, i, i2);
    }

    @Override
    public void applyTextColor(String string) {
        this.textColor = string;
        if (this.titleView != null) {
            this.titleView.setTextColor(Color.parseColor(string));
        }
        if (this.summaryView != null) {
            this.summaryView.setTextColor(Color.parseColor(this.textColor));
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        this.titleView = (TextView)view.findViewById(16908310);
        this.summaryView = (TextView)view.findViewById(16908304);
        if (this.textColor != null) {
            this.applyTextColor(this.textColor);
        }
    }

}
