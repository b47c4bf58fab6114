/*
 * Lets the user pick an integer in a configurable [min, max] range from a SeekBar dialog and
 * persists it as an int preference. The SeekBar itself runs from 0 to max - min, so every read and
 * write is offset by minValue. setCurrentValue clamps, stores and notifies, both when the dialog
 * is confirmed and when saved instance state is restored. SavedState carries the bounds and the
 * value across instance-state saves.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velledex.common.config.MoboConfigInstance;

import app.dimens.LayoutRes;
import app.core.res.StyleableIds;
import app.dimens.ViewIds;

/**
 * Implements a SeekBar dialog preference.
 */
public class SeekBarPreference extends DialogPreference {

	/**
	 * Inclusive bounds of the stored value; minValue maps to SeekBar progress 0.
	 */
	public int minValue;
	public int maxValue;
	public CharSequence progressTextSuffix;

	/**
	 * Last value set through setCurrentValue, onSetInitialValue or setDefaultValue; this, not the
	 * SeekBar position, is what gets saved.
	 */
	public int currentValue;
	public TextView progressText;
	public SeekBar seekBar;

	/**
	 * Constructor.
	 *
	 * @param context
	 *            The context in which this preference is running.
	 */
	public SeekBarPreference(Context context) {
		this(context, null);
	}

	/**
	 * Constructor.
	 *
	 * @param context
	 *            The context in which this preference is running.
	 * @param attrs
	 *            The attributes associated with this widget.
	 */
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.SeekBarPreferenceCustom, 0, 0);

		try {
			// The minimum falls back to the global config's dynamic cache size percentage minimum,
			// while the maximum falls back to 100.
			int defaultMinValue = MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentMin();
			minValue = a.getInteger(StyleableIds.SeekBarPreferenceCustom_min, defaultMinValue);
			maxValue = a.getInteger(StyleableIds.SeekBarPreferenceCustom_max, 100);
			progressTextSuffix = a.getString(StyleableIds.SeekBarPreferenceCustom_progressTextSuffix);
		} finally {
			// Recycled in finally so the TypedArray is released even if reading an attribute
			// throws.
			a.recycle();
		}

		setDialogLayoutResource(LayoutRes.seekbar_preference);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
	}

	public void setCurrentValue(int newValue) {
		// Clamps into [minValue, maxValue]: with 10..100, 120 becomes 100 and 5 becomes 10; if
		// minValue exceeded maxValue, the outer max would yield minValue.
		newValue = Math.max(Math.min(newValue, maxValue), minValue);
		// Persisting and notifying only on a real change avoids redundant writes and refreshes.
		if (newValue != currentValue) {
			currentValue = newValue;
			persistInt(newValue);
			notifyChanged();
		}
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);

		TextView dialogMessage = (TextView) view.findViewById(ViewIds.text_dialog_message);
		dialogMessage.setText(getDialogMessage());

		progressText = (TextView) view.findViewById(ViewIds.text_progress);
		seekBar = (SeekBar) view.findViewById(ViewIds.seek_bar);
		// The listener only updates the label; the chosen value is read back from the SeekBar when
		// the dialog closes.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				// Converts 0-based progress back to the preference range, e.g. progress 25 with
				// minValue 10 shows 35, plus the suffix when one is set.
				String text = String.valueOf(progress + minValue);

				progressText.setText(progressTextSuffix == null ? text : text.concat(progressTextSuffix.toString()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seek) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seek) {
			}
		});
		// With min 10 and max 100 the bar spans 0..90, and a stored 40 sits at progress 30.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(currentValue - minValue);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Cancel leaves the stored value untouched, and the change listener may also veto the new
		// value.
		if (positiveResult) {
			int newValue = seekBar.getProgress() + minValue;

			if (callChangeListener(newValue)) {
				setCurrentValue(newValue);
			}
		}
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Exact class match, so only state built by onSaveInstanceState here is unpacked; anything
		// else goes to the superclass unchanged.
		if ((state != null) && state.getClass().equals(SavedState.class)) {
			SavedState ss = (SavedState) state;

			// Bounds are restored before setCurrentValue so the restored value is clamped against
			// them.
			minValue = ss.minValue;
			maxValue = ss.maxValue;
			setCurrentValue(ss.currentValue);
			super.onRestoreInstanceState(ss.getSuperState());
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.minValue = minValue;
		ss.maxValue = maxValue;
		ss.currentValue = currentValue;

		return ss;
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		currentValue = (restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		if (defaultValue instanceof Integer) {
			// Reads the persisted int; the new default is used only when nothing is stored yet.
			currentValue = getPersistedInt((Integer) defaultValue);
		}
	}

	public static class SavedState extends BaseSavedState {
		public int minValue;
		public int maxValue;
		public int currentValue;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// Written in the same order the Parcel constructor reads them; changing one order
			// without the other would scramble the values.
			dest.writeInt(minValue);
			dest.writeInt(maxValue);
			dest.writeInt(currentValue);
		}

		public SavedState(Parcel in) {
			super(in);
			minValue = in.readInt();
			maxValue = in.readInt();
			currentValue = in.readInt();
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
