/*
 * Multi-select list preference on the AndroidX preference API that replaces the standard dialog
 * with an AppCompat AlertDialog built in onClick. In read-only mode every entry is shown checked
 * and stays checked. Otherwise the rows start from the stored values, and on OK the checked rows
 * of the dialog's ListView are read back, stored with setValues and passed to the change listener.
 * Lists with more than four entries get a fixed 200 dp height with a scrollbar that does not fade.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import app.dimens.StyleRes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ReadOnlyMultiSelectListPreference extends MultiSelectListPreference {
    public boolean readOnly = false;
    /**
     * Used as both the row title and the dialog title.
     */
    public String title;
    
    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadOnlyMultiSelectListPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getDialogTitle() {
        return title;
    }

    @Override
    protected void onClick() {
        AlertDialog.Builder builder = 
            new AlertDialog.Builder(getContext(), StyleRes.AlertDialogCustom);
        builder.setTitle(title);

        CharSequence[] items = getEntries();
        CharSequence[] values = getEntryValues();
        // Sized from the entry values, so entries and entry values are expected to line up by
        // index.
        boolean[] checked = new boolean[values.length];

        if (readOnly) {        
            Arrays.fill(checked, Boolean.TRUE);
        } else {
            Set<String> castValues = getValues();
            for (int i = 0; i < checked.length; i++) {
                CharSequence value = values[i];
                boolean isChecked = false;
                // Example: values {"a","b","c"} with stored {"b"} give checked [false, true,
                // false]. A null or empty stored set leaves every row false.
                if (value != null && castValues != null && !castValues.isEmpty()) {
                    for (String stringValue : castValues) {
                        if (stringValue.contentEquals(value)) {
                            isChecked = true;
                            break;
                        }
                    }
                }
                checked[i] = isChecked;
            }
        }

        final DialogInterface.OnMultiChoiceClickListener mListener = new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // in read-only mode every item stays checked
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.getListView().setItemChecked(which, isChecked || readOnly);
            }
        };

        builder.setMultiChoiceItems(items, checked, mListener);
        builder.setPositiveButton(getContext().getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (! readOnly) {           
                        AlertDialog alertDialog = (AlertDialog) dialog;

                        final HashSet<String> hashSet = new HashSet<>();
                        final CharSequence[] entryValues = getEntryValues();
                        final ListView lv = alertDialog.getListView();
                        // The sparse array can hold false entries for rows that were unchecked, so
                        // only true values are collected. keyAt gives the row position that
                        // indexes entryValues.
                        final SparseBooleanArray itemPositions = lv.getCheckedItemPositions();
                        for (int i = 0; i < itemPositions.size(); i++) {
                            if (itemPositions.valueAt(i))
                                hashSet.add(entryValues[itemPositions.keyAt(i)].toString());
                        }
                        setValues(hashSet);
                        Preference.OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
                        if (listener != null) {
                            // The listener receives the preference found by key through the
                            // preference manager, along with the same set that was just stored.
                            listener.onPreferenceChange(getPreferenceManager().findPreference(getKey()), hashSet);
                        }                        
                    }
                }
            } 
        );
        AlertDialog dialog = builder.show();

        // The height cap applies whether or not readOnly is set. The 200 dp is converted to pixels
        // with the current display density.
        if(getEntries().length > 4) {
            ListView listView = dialog.getListView();
            listView.setVerticalScrollBarEnabled(true);
            listView.setScrollbarFadingEnabled(false);

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            int payload = 200;
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, payload, getContext()
                .getResources().getDisplayMetrics());
            listView.setLayoutParams(params);
        }
    }
}
