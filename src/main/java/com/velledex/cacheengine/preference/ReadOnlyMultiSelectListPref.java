/*
 * Multi-select list preference on the framework preference API that shows its own branded dialog
 * and can run in a read-only mode. In read-only mode every entry is shown checked, and taps cannot
 * uncheck it. Otherwise selectedValues is loaded from the stored values, edited by item taps and
 * written back with setValues when OK is pressed. Title and summary text colours come from
 * applyTextColor and are applied again whenever the row is bound.
 */
package com.velledex.cacheengine.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velledex.common.config.MoboConfigInstance;

import app.engine.core.branding.Brandable;
import app.ui.tint.ThemeColors;
import app.dimens.StyleRes;

import java.util.HashSet;
import java.util.Set;

public class ReadOnlyMultiSelectListPref extends MultiSelectListPreference implements Brandable {

    /**
     * Working set of checked entry values for an editable dialog. It is reloaded from getValues
     * each time such a dialog opens and handed to setValues on OK.
     */
    public final Set<String> selectedValues = new HashSet<String>();
    /**
     * Returned by getTitle in place of the framework title and used as the dialog title; it stays
     * null unless assigned.
     */
    public String titleText;
    public boolean readOnly = false;
    public TextView titleView, summaryView;
    /**
     * Kept so that a colour requested before the row views exist is applied in onBindView.
     */
    public String colorHex;

    public ReadOnlyMultiSelectListPref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    public ReadOnlyMultiSelectListPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public ReadOnlyMultiSelectListPref(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ReadOnlyMultiSelectListPref(Context context) {
        super(context);

    }

    @Override
    public CharSequence getTitle() {
        return titleText;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        titleView = (TextView)view.findViewById(android.R.id.title);
        summaryView = (TextView)view.findViewById(android.R.id.summary);
        if (colorHex != null) {
            applyTextColor(colorHex);
        }
    }

    @Override
    public void onClick() {
        DialogInterface.OnMultiChoiceClickListener itemListener;
        if (readOnly) {
            // Any tap checks the tapped row again, so the list never loses a check.
            itemListener = new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    AlertDialog alertDialog = ((AlertDialog)dialog);
                    alertDialog.getListView().setItemChecked(which, true);
                }
            };
        } else {
            itemListener = new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // which is the row index, used to look up the matching entry value.
                    String changedValue = getEntryValues()[which].toString();

                    if (!isChecked) {
                        selectedValues.remove(changedValue);
                    } else {
                        selectedValues.add(changedValue);
                    }
                }
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), StyleRes.AlertDialogCustom);
        builder.setTitle(titleText);
        CharSequence[] entries = getEntries();
        // Read-only dialogs show every item checked, whatever the stored values are.
        boolean[] checkedItems = new boolean[getEntries().length];
        for (int i = 0; i < checkedItems.length; i++) {
            boolean checked = false;
            if (!this.readOnly) {
                checked = isValueChecked(getEntryValues()[i].toString());
            } else {
                checked = true;
            }
            checkedItems[i] = checked;
        }

        builder.setMultiChoiceItems(entries, checkedItems, itemListener);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!readOnly) {
                    setValues(selectedValues);
                    // Notifies the change listener only when one is set.
                    if (getOnPreferenceChangeListener() != null) {
                        getOnPreferenceChangeListener().onPreferenceChange(ReadOnlyMultiSelectListPref.this, selectedValues);
                    }
                }
                return;
            }
        });
        if (!this.readOnly) {
            // drop choices left over from a cancelled dialog
            selectedValues.clear();
            // The stored values are the starting set that the item listener then edits.
            selectedValues.addAll(getValues());
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        AlertDialog dialog = builder.show();

        // Read-only lists with more than four entries are capped at 200 dp and keep a visible
        // scrollbar. The 200 is converted to pixels by screen density, for example 400 px at a
        // density of 2.
        if (this.readOnly && getEntries().length > 4) {
            ListView listView = dialog.getListView();
            listView.setVerticalScrollBarEnabled(true);
            listView.setScrollbarFadingEnabled(false);

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            int payload = 200;
            params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, payload, getContext().getResources()
                .getDisplayMetrics());
            listView.setLayoutParams(params);
        }

        ThemeColors.applyDialogColors(dialog, MoboConfigInstance.get().getGlobal().getBrandingConfig(), false, false, true);
    }

    private boolean isValueChecked(String value) {
        Set<String> values = getValues();
        for (String string : values) {
            if (value.equals(string)) return true;
        }
        return false;
    }

    /**
     * Colours take effect at once only when both views are bound. Color.parseColor throws on an
     * unparseable string.
     */
    @Override
    public void applyTextColor(String colorHex) {
        this.colorHex = colorHex;
        if (titleView != null && summaryView != null) {
            titleView.setTextColor(Color.parseColor(colorHex));
            summaryView.setTextColor(Color.parseColor(this.colorHex));
        }
    }
}
