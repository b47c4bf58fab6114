package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import app.dimens.LayoutRes;
import app.dimens.ViewIds;

/**
 * Dialog preference that lets the user pick an integer between 10 and 100 with a NumberPicker.
 */
public class SpinnerPreference extends DialogPreference {

	public NumberPicker picker;

	public SpinnerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(LayoutRes.spinner_preference);
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);

		picker = (NumberPicker) view.findViewById(ViewIds.numPicker);
		// The range is fixed here, and the picker starts at the stored value.
		picker.setMinValue(10);
		picker.setMaxValue(100);
		picker.setValue(getPersistedInt(10));

	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Persists only when the dialog is confirmed; cancel keeps the stored value.
		if (positiveResult) {
			persistInt(picker.getValue());
		}
	}

}
