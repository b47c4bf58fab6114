/*
 * A legend entry made of a colored swatch and a text value, where the name also becomes a tooltip
 * and a click listener is attached for it. Each setter looks the child views up again when the
 * constructor lookup found none, since children added after construction are not yet present then.
 */
package com.velledex.cacheengine.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import app.view.listeners.LegendLabelClickListener;
import app.dimens.ViewIds;

public class CustomLegendLabelView extends RelativeLayout {

    public TextView valueView;
    public ImageView colorView;

    public CustomLegendLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.findViews();
    }

    public CustomLegendLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.findViews();
    }

    public CustomLegendLabelView(Context context) {
        super(context);
        this.findViews();
    }

    public final void findViews() {
        this.valueView = (TextView) this.findViewById(ViewIds.txt_legend_value);
        this.colorView = (ImageView) this.findViewById(ViewIds.img_legend_col);
    }

    public void setLegendColor(String hexColor) {
        if(this.colorView == null) {
            this.findViews();
        }
        // The hex string must be one Color.parseColor accepts, e.g. "#FF0000"; anything else
        // throws IllegalArgumentException.
        this.colorView.setBackgroundColor(Color.parseColor(hexColor));
    }

    public void setLegendName(String name) {
        if(this.valueView == null) {
            this.findViews();
        }

        // The visible text and the tooltip label are given the same name; each call also installs a
        // fresh click listener.
        this.valueView.setText(name);
        TooltipCompat.setTooltipText(this, name);

        // The listener is handed this view itself, so it acts on the label that owns it.
        this.setOnClickListener( new LegendLabelClickListener(this));
    }

    public void setLegendNameTextColor(String hexColor) {
        if(this.valueView == null) {
            this.findViews();
        }
        // Parsed the same way as the swatch color, so the same hex forms apply.
        this.valueView.setTextColor(Color.parseColor(hexColor));
    }
}
