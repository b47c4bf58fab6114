package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import e.a.k.i_2;

import app.dimens.StyleRes;

/**
 * androidx list preference shown in a branded single-choice dialog. Lists with more than four
 * entries get a fixed-height list that keeps its scrollbar visible.
 */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attributeSet, int i, int i2) {
        super(context, attributeSet, i, i2);
    }

    public CustomListPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public CustomListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    @Override
    public void B() {
        i_2.a builder = new i_2.a(this.e_4, StyleRes.AlertDialogCustom);
        builder.a.e = this.O;
        int i = 0;
        if (this.W != null) {
            CharSequence[] entryValues = this.V;
            int length = entryValues.length;
            int i2 = 0;
            while (i < length) {
                // The first entry is preselected if nothing matches. If values repeat, the last
                // match wins.
                if (this.W.contentEquals(entryValues[i])) {
                    i2 = i;
                }
                i++;
            }
            i = i2;
        }
        builder.e(this.U, i, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((i_2) dialogInterface).g.g.setItemChecked(i, true);
            }
        });
        builder.d(this.e_4.getString(17039370), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CustomListPreference customListPreference = CustomListPreference.this;
                int checkedItemPosition = ((i_2) dialogInterface).g.g.getCheckedItemPosition();
                CharSequence[] entryValues = customListPreference.V;
                // If nothing is checked the position is -1 and indexing throws.
                if (entryValues != null) {
                    customListPreference.X(entryValues[checkedItemPosition].toString());
                }
                Preference.c listener = CustomListPreference.this.i;
                if (listener != null) {
                    // The listener is called after the value is stored.
                    listener.a(CustomListPreference.this.f_4.a(CustomListPreference.this.p_2), CustomListPreference.this.W);
                }
            }
        });
        i_2 dialog = builder.f();
        // Long lists get a fixed height with a permanently visible scrollbar
        if (this.U.length > 4) {
            ListView listView = dialog.g.g;
            listView.setVerticalScrollBarEnabled(true);
            listView.setScrollbarFadingEnabled(false);
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            // Unit 1 is dip, so the height is 200dp, for example 400 px on a screen with a density
            // of 2.0.
            layoutParams.height = (int) TypedValue.applyDimension(1, 200.0f, this.e_4.getResources().getDisplayMetrics());
            listView.setLayoutParams(layoutParams);
        }
    }
}
