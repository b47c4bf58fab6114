/*
 * Switch preference with branded text colour plus optional thumb and track tint. applyTextColor
 * stores and paints the title and summary like the other branded preferences. The switch colour
 * setters store the value and call notifyChanged so the row is bound again. onBindView reapplies
 * the text colour and, when both switch colours are nonzero, searches the row for the first Switch
 * and tints it through ThemeColors.
 */
package com.velledex.cacheengine.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.engine.core.branding.Brandable;
import app.ui.tint.ThemeColors;

public class BrandedSwitchPreference extends SwitchPreference implements Brandable {

    public String textColor;

    public TextView titleView;

    public TextView summaryView;

    /**
     * Zero means unset; tinting happens only when both this and trackColor are nonzero, so a
     * colour integer of 0 is never applied.
     */
    public int thumbColor;

    public int trackColor;

    public BrandedSwitchPreference(Context context) {
        super(context);
    }

    public BrandedSwitchPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BrandedSwitchPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @TargetApi(21)
    public BrandedSwitchPreference(Context context, AttributeSet attributeSet, int i, int i2) {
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

    /**
     * notifyChanged makes the preference rebind, and onBindView is where the tint is actually
     * applied.
     */
    public void setTrackColor(int i) {
        this.trackColor = i;
        notifyChanged();
    }

    public void setThumbColor(int i) {
        this.thumbColor = i;
        notifyChanged();
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        this.titleView = (TextView) view.findViewById(android.R.id.title);
        this.summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (this.textColor != null) {
            applyTextColor(this.textColor);
        }
        if (!(this.thumbColor == 0 || this.trackColor == 0)) {
            // The search covers the whole row, so a Switch at any depth is found; if there is
            // none, no tint is applied.
            Switch findSwitch = findSwitch((ViewGroup) view);
            if (findSwitch != null) {
                ThemeColors.tintSwitch(findSwitch, this.thumbColor, this.trackColor);
            }
        }
    }

    // Depth-first search for the first Switch in the view hierarchy
    public static Switch findSwitch(ViewGroup viewGroup) {
        // Each ViewGroup child is searched fully before its next sibling is checked, and null
        // comes back when the tree holds no Switch.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt instanceof Switch) {
                return (Switch) childAt;
            }
            if (childAt instanceof ViewGroup) {
                Switch findSwitch = findSwitch((ViewGroup) childAt);
                if (findSwitch != null) {
                    return findSwitch;
                }
            }
        }
        return null;
    }
}
