/*
 * Builds one radio button per option text inside an inflated radio group and checks the button
 * whose paired value equals what the preference holds. It then writes the paired value back to the
 * preference when the user picks another button. Each button's id is its position, which ties
 * options, values and the checked id together. Options and values must therefore be in the same
 * order, and values needs at least as many entries as options.
 */
package app.ui.tint;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import com.velledex.common.config.SetupStepConfig;

import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import app.util.StringUtils;

import java.util.List;

import org.slf4j.Logger;

/**
 * Fragment showing a radio group whose choices are stored in a preference.
 */
public class RadioPreferenceFragment extends Fragment {
  public static final Logger logger =
      LoggerProvider.INSTANCE.loggerFactory
          .getLogger(RadioPreferenceFragment.class.getSimpleName());

  public final PreferencesApi settings;
  public final PrefKey key;
  public final List<String> options;
  public final Object[] values;
  public final SetupStepConfig setupStepConfig;
  public final int titleSize;

  /**
   * Constructor.
   *
   * @param settings prefs instance.
   * @param key to read and write.
   * @param options text to show for each choice.
   * @param values to associate with options.
   * @param setupStepConfig setup step config with an optional foreground color.
   * @param titleSize dimension resource for the option text size.
   */
  public RadioPreferenceFragment(
      PreferencesApi settings,
      PrefKey key,
      List<String> options,
      Object[] values,
      SetupStepConfig setupStepConfig,
      int titleSize) {
    this.settings = settings;
    this.key = key;
    this.options = options;
    this.values = values;
    this.setupStepConfig = setupStepConfig;
    this.titleSize = titleSize;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    // Inflated without attaching; the fragment framework adds the returned view to the container.
    View toReturn = inflater.inflate(LayoutRes.radio_preferences, container, false);
    RadioGroup radioGroup = toReturn.findViewById(ViewIds.radiogroup);
    for (int i = 0; i < options.size(); i++) {
      AppCompatRadioButton button = new AppCompatRadioButton(getContext());
      // The leading line break adds a blank line above each option's text, which is itself parsed
      // as HTML.
      button.setText(Html.fromHtml("<br>" + options.get(i)));
      button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(titleSize));

      // A non-empty override colors the text and tints the button the same for unchecked and
      // checked states; Color.parseColor throws IllegalArgumentException for a string it cannot
      // parse.
      if (!StringUtils.isNullOrEmpty(setupStepConfig.getForegroundColorHexOverride())) {
        final int fg = Color.parseColor(setupStepConfig.getForegroundColorHexOverride());

        button.setTextColor(fg);
        button.setSupportButtonTintList(
            new ColorStateList(
                new int[][] {
                    { -android.R.attr.state_checked },
                    { android.R.attr.state_checked },
                },
                new int[] {fg, fg}));
      }
      // The id equals the index into options and values, which the listener relies on when it
      // reads values[checkedId].
      button.setId(i);
      radioGroup.addView(button);
    }
    // The type of values[0] picks the typed getter, so all values are expected to share one type.
    // Anything not a String, Long or Integer is read as a boolean, and an empty values array
    // throws here.
    Object currentValue =
        values[0] instanceof String
            ? settings.getString(key)
            : values[0] instanceof Long
                ? settings.getLong(key)
                : values[0] instanceof Integer ? settings.getInt(key) : settings.getBoolean(key);
    // Linear search for the first equal value, ending at values.length when none matches. Example:
    // values {"a", "b"} with "b" stored gives i = 1.
    int i = 0;
    while (i < values.length && !values[i].equals(currentValue)) {
      i++;
    }
    radioGroup.check(i);
    logger.warn("RadioPref: index: {}", i);
    // Attached after the initial check, so marking the stored choice does not write it back. A
    // value of any type other than the four handled here is not saved.
    radioGroup.setOnCheckedChangeListener(
        new RadioGroup.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (values[checkedId] instanceof String) {
              settings.setString(key, (String) values[checkedId]);
            } else if (values[checkedId] instanceof Long) {
              settings.setLong(key, (Long) values[checkedId]);
            } else if (values[checkedId] instanceof Integer) {
              settings.setInt(key, (Integer) values[checkedId]);
            } else if (values[checkedId] instanceof Boolean) {
              settings.setBoolean(key, (Boolean) values[checkedId]);
            }
          }
        });
    return toReturn;
  }
}
