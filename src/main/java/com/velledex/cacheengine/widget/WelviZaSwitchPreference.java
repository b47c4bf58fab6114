package com.velledex.cacheengine.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

/**
 * The switch preference of the feature screens' settings.
 */
public class WelviZaSwitchPreference extends SwitchPreference {

    /**
     * Preference XML inflation uses this two-argument constructor.
     */
    public WelviZaSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelviZaSwitchPreference(Context context) {
        super(context);
    }
}
