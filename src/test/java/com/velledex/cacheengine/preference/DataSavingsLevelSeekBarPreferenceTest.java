package com.velledex.cacheengine.preference;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.dimens.LayoutRes;
import app.dimens.StringResources;
import app.dimens.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The data-savings level slider snaps to four levels: none (0), minimum (1), standard (3), maximum (7). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataSavingsLevelSeekBarPreferenceTest {

    @Before
    public void config() {
        // A config of its own with level "3", so the label before anything is stored is known.
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        config.getGlobal().getOptimizeConfig().setLevel("3");
        MoboConfigInstance.setMoboConfig(config);
    }

    @After
    public void reset() {
        // The config instance is shared, so it is reset to keep this config out of other tests.
        MoboConfigInstance.reset();
    }

    @Test
    public void sliderPositionsMapToLevelsAndLabels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataSavingsLevelSeekBarPreference preference = new DataSavingsLevelSeekBarPreference(activity,
                Robolectric.buildAttributeSet().build());
        final List<Object> chosen = new ArrayList<>();
        preference.setOnPreferenceChangeListener((p, value) -> chosen.add(value));
        View dialogView = LayoutInflater.from(activity).inflate(LayoutRes.data_savings_seekbar_preference, null);
        // Bound to the real dialog layout so the seek bar and the label exist.
        preference.onBindDialogView(dialogView);
        SeekBar bar = dialogView.findViewById(ViewIds.data_savings_seekbar);
        TextView label = dialogView.findViewById(ViewIds.data_savings_level_text);
        // Nothing stored yet: the configured level (3) shows as standard.
        assertEquals(activity.getString(StringResources.level_standard), label.getText().toString());

        // Positions 10, 40, 60 and 90 fall in four different bands, which give levels 0, 1, 3 and
        // 7 in turn.
        int[] positions = {10, 40, 60, 90};
        int[] labels = {StringResources.level_none, StringResources.level_minimum, StringResources.level_standard,
                StringResources.level_maximum};
        for (int i = 0; i < positions.length; i++) {
            // onProgressChanged only updates the label; the level is reported when the dialog
            // closes.
            preference.onProgressChanged(bar, positions[i], true);
            assertEquals(activity.getString(labels[i]), label.getText().toString());
            // The bar is moved to the same position before a positive close, because the close
            // reads the bar's progress.
            bar.setProgress(positions[i]);
            preference.onDialogClosed(true);
        }
        // One report per positive close, in order, and never the raw positions.
        assertEquals("[0, 1, 3, 7]", chosen.toString());
    }
}
