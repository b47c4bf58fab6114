/*
 * Renders a preference row with a name, a status line, an on/off switch and an optional line
 * break, using values that callers store in its public fields. Each getView call finds the child
 * views again, copies the title, status text and checked state into them, applies colors, and
 * makes a tap anywhere on the row click the switch. Switch changes reach toggleListener through
 * onCheckedChanged. setColorHex can be called before or after binding, since getView reapplies the
 * stored hex.
 */
package com.velledex.cacheengine.app.main.settings.feature;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import app.settings.feature.ToggleListener;
import app.ui.tint.ThemeColors;
import app.settings.ColorHexConsumer;
import app.dimens.ViewIds;

/**
 * Preference-view used for features, representing an on/off switch.
 *
 *
 */
public class CustomFeatureSwitchPreference extends Preference implements CompoundButton.OnCheckedChangeListener, ColorHexConsumer {

  public Switch switchView;
  public TextView nameView;
  public TextView statusView;
  public View lineBreakView;

  /**
   * Color ints where 0 counts as unset: the switch is tinted only when both are nonzero.
   */
  public int activeColor;
  public int inactiveColor;
  public boolean checked = false;
  public ToggleListener toggleListener;
  public String title;
  public String statusText;
  public String textColorHex;
  public String lineColorHex;

  @TargetApi(21)
  public CustomFeatureSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Creates a custom preference-view.
   *
   * @param context the Android-context
   */
  public CustomFeatureSwitchPreference(Context context) {
    super(context);

  }

  public CustomFeatureSwitchPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomFeatureSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void setColorHex(String foregroundColorHex) {
    // The hex is stored even when the views are not bound yet, so the next getView call applies
    // it.
    textColorHex = foregroundColorHex;

    // safety check
    if (nameView == null || statusView == null) {
      return;
    }

    int fColor = Color.parseColor(textColorHex);

    nameView.setTextColor(fColor);
    statusView.setTextColor(fColor);
  }

  @Override
  public View getView(View convertView, ViewGroup parent) {
    View view = super.getView(convertView, parent);

    switchView = (Switch) view.findViewById(ViewIds.switch_enabled);
    nameView = (TextView) view.findViewById(ViewIds.txt_feature_name);
    statusView = (TextView) view.findViewById(ViewIds.txt_feature_status);
    lineBreakView = view.findViewById(ViewIds.line_break);

    nameView.setText(title);
    statusView.setText(statusText);

    // The listener is detached while checked is applied, so binding does not report a change to
    // toggleListener.
    switchView.setOnCheckedChangeListener(null);
    switchView.setChecked(checked);
    switchView.setOnCheckedChangeListener(this);



    if (activeColor != 0 && inactiveColor != 0) {
      ThemeColors.tintSwitch(switchView, activeColor, inactiveColor);
    }

    setColorHex(textColorHex);

    // color of the line-break that is placed under the preference
    if (lineBreakView != null) {
      // lineColorHex must hold a valid color string whenever the layout has a line break, or
      // Color.parseColor throws.
      lineBreakView.setBackgroundColor(Color.parseColor(lineColorHex));
    }

    // whole-view should respond to taps by toggling the switch
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // performClick toggles the switch, which calls onCheckedChanged and so reaches
        // toggleListener.
        CustomFeatureSwitchPreference.this.switchView.performClick();
      }
    });


    return view;
  }

  @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // A change made while no listener is set is dropped.
    if (toggleListener == null) {
      return;
    }

    toggleListener.onChanged(isChecked);
  }
}
