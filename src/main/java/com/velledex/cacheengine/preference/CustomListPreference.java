/*
 * AndroidX list preference that replaces the default dialog with a styled single-choice dialog
 * built on the AppCompat AlertDialog. onClick preselects the entry matching the current value. The
 * positive button passes the checked value to the change listener and stores it with setValue
 * unless the listener refuses. With more than four entries, the shown list gets a fixed height and
 * a scrollbar that does not fade.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import app.dimens.StyleRes;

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
    protected void onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), StyleRes.AlertDialogCustom);
        builder.setTitle(getDialogTitle());
        // i ends as the index of the last entry value equal to the current value, or 0 when there
        // is no value or no match; value "c" with entry values a, b, c gives 2.
        int i = 0;
        if (getValue() != null) {
            CharSequence[] entryValues = getEntryValues();
            int length = entryValues.length;
            int i2 = 0;
            while (i < length) {
                if (getValue().contentEquals(entryValues[i])) {
                    i2 = i;
                }
                i++;
            }
            i = i2;
        }
        // Item clicks only move the check mark; the value changes only on the positive button.
        builder.setSingleChoiceItems(getEntries(), i, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((AlertDialog) dialogInterface).getListView().setItemChecked(i, true);
            }
        });
        builder.setPositiveButton(getContext().getString(17039370), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CustomListPreference customListPreference = CustomListPreference.this;
                int checkedItemPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                CharSequence[] entryValues = customListPreference.getEntryValues();
                Preference.OnPreferenceChangeListener listener = CustomListPreference.this.getOnPreferenceChangeListener();
                // With no entry values, the listener is still told about the current value, and
                // nothing is stored.
                if (entryValues != null) {
                    String newValue = entryValues[checkedItemPosition].toString();
                    // The listener is called before the value is stored and can reject it.
                    if (listener == null || listener.onPreferenceChange(CustomListPreference.this.getPreferenceManager().findPreference(CustomListPreference.this.getKey()), newValue)) {
                        // setValue stores the string rather than an index, so the saved value
                        // equals what the listener saw.
                        customListPreference.setValue(newValue);
                    }
                } else if (listener != null) {
                    listener.onPreferenceChange(CustomListPreference.this.getPreferenceManager().findPreference(CustomListPreference.this.getKey()), CustomListPreference.this.getValue());
                }
            }
        });
        AlertDialog dialog = builder.show();
        // Long lists get a fixed height with a permanently visible scrollbar
        if (getEntries().length > 4) {
            ListView listView = dialog.getListView();
            listView.setVerticalScrollBarEnabled(true);
            listView.setScrollbarFadingEnabled(false);
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            // applyDimension turns 200 into a pixel height using the display metrics.
            layoutParams.height = (int) TypedValue.applyDimension(1, 200.0f, getContext().getResources().getDisplayMetrics());
            listView.setLayoutParams(layoutParams);
        }
    }
}
