package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Implements a DialogPreference that persists whether its dialog was confirmed.
 */
public class YesNoPreference extends DialogPreference {

	/**
	 * Constructor.
	 *
	 * @param context  The context in which this preference is running.
	 * @param attrs    The attributes associated with this preference.
	 * @param defStyle The default style for this preference.
	 */
	@SuppressWarnings("unused")
	public YesNoPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	/**
	 * Constructor.
	 *
	 * @param context The context in which this preference is running.
	 * @param attrs   The attributes associated with this preference.
	 */
	public YesNoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor.
	 *
	 * @param context The context in which this preference is running.
	 */
	public YesNoPreference(Context context) {
		super(context, null);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// The listener's return value is ignored, so a listener cannot veto the persisted result.
		callChangeListener(positiveResult);

		// Writing false first means the final write always goes through even when positiveResult
		// equals the stored value, since persistBoolean skips a write when the value is unchanged.
		persistBoolean(false);
		persistBoolean(positiveResult);
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		// The default is false when the XML gives no default value.
		return (a.getBoolean(index, false));
	}
}
