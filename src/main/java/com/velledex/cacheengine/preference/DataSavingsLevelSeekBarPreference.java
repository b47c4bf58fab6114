/*
 * Dialog preference that lets the user pick one of four data-savings levels on a seek bar and
 * stores the choice as the string "0", "1", "3" or "7". When the dialog is bound, the stored
 * string is turned into a bar position of 0, 33, 66 or 100; the configured level from the global
 * optimize config is used when nothing is stored. While the user drags, each change is snapped to
 * its band's stop and labelled. When OK is pressed, the final position is mapped back to a level
 * and persisted if the change listener accepts it.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velledex.common.config.MoboConfigInstance;

import app.dimens.LayoutRes;
import app.dimens.StringResources;
import app.dimens.ViewIds;

public class DataSavingsLevelSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    public SeekBar seekBar;
    public TextView levelText;

    public int progressValue = 0;
    /**
     * Parsed once in the constructor, and Integer.parseInt throws if the configured level is not a
     * whole number. It serves only as the default when no value is persisted.
     */
    public final int configuredLevel;

    public DataSavingsLevelSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        configuredLevel = Integer.parseInt(MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel());
        setDialogLayoutResource(LayoutRes.data_savings_seekbar_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    /**
     * Takes a 0–100 position and snaps the bar to the stop of its band, using the same thresholds
     * as onDialogClosed: up to 16 is none, 17–50 minimum, 51–75 standard and above 75 maximum.
     * With max 100, a drag to 40 is set to 100 / 3 = 33.
     */
    public final void updateLevelView(int level) {
        if (level <= 16) {
            seekBar.setProgress(0);
            levelText.setText(StringResources.level_none);
        } else if (level > 16 && level <= 50) {
            seekBar.setProgress(seekBar.getMax() / 3);
            levelText.setText(StringResources.level_minimum);
        } else if (level > 50 && level <= 75) {
            seekBar.setProgress(seekBar.getMax() / 3 * 2);
            levelText.setText(StringResources.level_standard);
        } else {
            seekBar.setProgress(seekBar.getMax());
            levelText.setText(StringResources.level_maximum);
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        seekBar = (SeekBar)view.findViewById(ViewIds.data_savings_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        levelText = (TextView)view.findViewById(ViewIds.data_savings_level_text);

        // Any stored string other than "0", "1" or "7", including the "3" that onDialogClosed
        // writes, lands on the standard position 66.
        String optStringValue = getPersistedString(String.valueOf(configuredLevel));
        if (optStringValue.equalsIgnoreCase("0")) {
            progressValue = 0;
        } else if (optStringValue.equalsIgnoreCase("1")) {
            progressValue = 33;
        } else if (optStringValue.equalsIgnoreCase("7")) {
            progressValue = 100;
        } else {
            progressValue = 66;
        }

        // The max must be 100 before progress is set, because the fixed positions assume that
        // range.
        seekBar.setMax(100);
        seekBar.setProgress(progressValue);
        updateLevelView(progressValue);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {

            int val;
            int selectedValProgress = seekBar.getProgress();
            // Example: a final position of 66 falls in 51–75 and saves "3".
            if (selectedValProgress <= 16) {
                val = 0;
            } else if (selectedValProgress > 16 && selectedValProgress <= 50) {
                val = 1;
            } else if (selectedValProgress > 50 && selectedValProgress <= 75) {
                val = 3;
            } else {
                val = 7;
            }

            // The listener receives an Integer, while the value is persisted as its string form.
            if (callChangeListener(val)) {
                persistString(String.valueOf(val));
                notifyChanged();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        progressValue = progress;
        updateLevelView(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
