/*
 * Dialog preference whose title and summary text take a colour given as a string through the
 * Brandable interface. applyTextColor stores the colour and paints whichever views are already
 * bound. onBindView looks the views up again each time a row is bound and reapplies the stored
 * colour, so a colour set before binding still shows.
 */
package com.velledex.cacheengine.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.engine.core.branding.Brandable;

public class BrandedDialogPreference extends DialogPreference implements Brandable {

    /**
     * Colour string passed to Color.parseColor, which throws IllegalArgumentException for a string
     * it cannot parse; null means the default colours are kept.
     */
    public String textColor;

    public TextView titleView;

    public TextView summaryView;

    @TargetApi(21)
    public BrandedDialogPreference(Context context) {
        super(context);
    }

    public BrandedDialogPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BrandedDialogPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @TargetApi(21)
    public BrandedDialogPreference(Context context, AttributeSet attributeSet, int i, int i2) {
        super(context, attributeSet, i, i2);
    }

    @Override
    public void applyTextColor(String str) {
        this.textColor = str;
        if (this.titleView != null) {
            this.titleView.setTextColor(Color.parseColor(str));
        }
        if (this.summaryView != null) {
            this.summaryView.setTextColor(Color.parseColor(this.textColor));
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        this.titleView = (TextView) view.findViewById(16908310);
        this.summaryView = (TextView) view.findViewById(16908304);
        if (this.textColor != null) {
            applyTextColor(this.textColor);
        }
    }
}
