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

import e.a.k.i_2;

import app.dimens.StyleRes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Multi-select preference that builds its own alert dialog. Read-only mode shows every item
 * checked and saves nothing.
 */
public class ReadOnlyMultiSelectListPreference extends MultiSelectListPreference {
    public boolean readOnly = false;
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
    public CharSequence s() {
        return title;
    }

    @Override
    public CharSequence U() {
        return title;
    }

    @Override
    public void B() {
        i_2.a builder = 
            new i_2.a(e_4, StyleRes.AlertDialogCustom);
        builder.a.e = title;

        CharSequence[] items = U;
        CharSequence[] values = V;
        // Sized from the values array, so entries and values must have the same length.
        boolean[] checked = new boolean[values.length];

        if (readOnly) {        
            Arrays.fill(checked, Boolean.TRUE);
        } else {
            Set<String> castValues = W;
            for (int i = 0; i < checked.length; i++) {
                CharSequence value = values[i];
                boolean isChecked = false;
                // A null or empty saved set leaves every item unchecked.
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
                i_2 alertDialog = (i_2) dialog;
                // In read-only mode the item is checked again after any click, so it never appears
                // cleared.
                alertDialog.g.g.setItemChecked(which, isChecked || readOnly);
            }
        };

        builder.a.p = items;
        builder.a.x = mListener;
        builder.a.t = checked;
        builder.a.u = true;
        builder.d(e_4.getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (! readOnly) {           
                        i_2 alertDialog = (i_2) dialog;

                        final HashSet<String> hashSet = new HashSet<>();
                        final CharSequence[] entryValues = V;
                        final ListView lv = alertDialog.g.g;
                        final SparseBooleanArray itemPositions = lv.getCheckedItemPositions();
                        // The result is built from the list view's checked positions rather than
                        // from click callbacks, so it matches what is on screen when OK is
                        // pressed.
                        for (int i = 0; i < itemPositions.size(); i++) {
                            if (itemPositions.valueAt(i))
                                hashSet.add(entryValues[itemPositions.keyAt(i)].toString());
                        }
                        // The value is saved before the listener is told, and the listener's
                        // return value is ignored.
                        Y(hashSet);
                        Preference.c listener = i;
                        if (listener != null) {
                            listener.a(f_4.a(p_2), hashSet);
                        }                        
                    }
                }
            } 
        );
        i_2 dialog = builder.f();

        // Unlike the older class, this cap also applies in editable mode. Lists with more than
        // four items get a fixed 200dp height.
        if(U.length > 4) {
            ListView listView = dialog.g.g;
            listView.setVerticalScrollBarEnabled(true);
            listView.setScrollbarFadingEnabled(false);

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            int payload = 200;
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, payload, e_4
                .getResources().getDisplayMetrics());
            listView.setLayoutParams(params);
        }
    }
}
