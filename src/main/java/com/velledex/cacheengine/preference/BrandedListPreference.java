/*
 * List preference that shows its own styled single-choice dialog and colours its title and summary
 * like the other branded preferences. onClick preselects the entry matching the stored value. Its
 * positive button passes the checked value to the change listener and stores it by index unless
 * the listener refuses. The shown dialog is then tinted from the global branding config through
 * ThemeColors, and applyTextColor with onBindView keeps the text colour across rebinds.
 */
package com.velledex.cacheengine.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velledex.common.config.MoboConfigInstance;

import androidx.appcompat.app.AlertDialog;

import app.engine.core.branding.Brandable;
import app.ui.tint.ThemeColors;
import app.dimens.StyleRes;

public class BrandedListPreference extends ListPreference implements Brandable {

    /**
     * Kept so onBindView can reapply the colour to newly bound views.
     */
    public String textColor;
    public TextView titleView;
    public TextView summaryView;

    public BrandedListPreference(Context context) {
        super(context);
    }

    public BrandedListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @TargetApi(21)
    public BrandedListPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @TargetApi(21)
    public BrandedListPreference(Context context, AttributeSet attributeSet, int i, int i2) {
        super(context, attributeSet, i, i2);
    }

    @Override
    public void onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), StyleRes.AlertDialogCustom);
        builder.setTitle(this.getDialogTitle());
        // Defaults to the first entry when there is no value or no match. The loop does not stop
        // at a match, so if several entry values match, the last one is selected; value "b" with
        // entry values a, b, c gives 1.
        int n = 0;
        if (this.getValue() != null) {
            CharSequence[] degrees = this.getEntryValues();
            for (int i = 0; i < degrees.length; ++i) {
                if (!this.getValue().contentEquals(degrees[i])) {
                    continue;
                }
                n = i;
            }
        }
        // Clicking an item only checks it; nothing is saved until the positive button is pressed,
        // so dismissing the dialog keeps the old value.
        builder.setSingleChoiceItems(this.getEntries(), n, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int n) {
                ((AlertDialog)dialogInterface).getListView().setItemChecked(n, true);
            }
        });
        builder.setPositiveButton(this.getContext().getString(17039370), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int n) {
                AlertDialog dialog = (AlertDialog)dialogInterface;
                // A position of -1 (nothing checked) would make the entry value lookup fail.
                int index = dialog.getListView().getCheckedItemPosition();
                String newValue = BrandedListPreference.this.getEntryValues()[index].toString();
                if (BrandedListPreference.this.getOnPreferenceChangeListener() != null) {
                    // The listener is called before the value is stored, and returning false
                    // blocks the change.
                    if (!BrandedListPreference.this.getOnPreferenceChangeListener().onPreferenceChange(BrandedListPreference.this.getPreferenceManager().findPreference(BrandedListPreference.this.getKey()), newValue)) {
                        return;
                    }
                }
                // setValueIndex stores the entry value at the same index the listener was given.
                BrandedListPreference.this.setValueIndex(index);
            }
        });
        // show() returns the displayed dialog, so the tint is applied to views that already exist.
        ThemeColors.applyDialogColors(builder.show(), MoboConfigInstance.get().getGlobal().getBrandingConfig(), false, false, true);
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
