/*
 * Binds the views of one feature row and routes its events. Switch changes go to toggleListener,
 * and taps on the learn-more text and the settings icon reach the presenter through listener
 * objects stored on the holder. The listener fields are read on each event, so they can be
 * assigned or replaced after construction, and events are dropped while they are null.
 * setEnabledSilently lets code set the switch without triggering the toggle listener.
 */
package app.settings.feature;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import app.dimens.ViewIds;

public class FeatureViewHolder implements CompoundButton.OnCheckedChangeListener {

    public Switch enableSwitch;

    public TextView learnMoreView;
    public TextView titleView;
    public TextView descriptionView;
    public ImageView settingsIcon;

    public View topDivider;
    public View bottomDivider;

    public ToggleListener toggleListener;
    public OnLearnMoreClickListener learnMoreListener;
    public OnSettingsIconClickListener settingsListener;

    public FeatureViewHolder(View view) {
        // The switch, learn-more and icon ids must exist in the layout; a missing one makes
        // findViewById return null and the listener setup below throw NullPointerException.
        enableSwitch = view.findViewById(ViewIds.switch_enabled);
        settingsIcon = view.findViewById(ViewIds.img_settings_icon);
        titleView = view.findViewById(ViewIds.txt_feature_name);
        descriptionView = view.findViewById(ViewIds.txt_description);
        learnMoreView = view.findViewById(ViewIds.txt_learn_more);

        topDivider = view.findViewById(ViewIds.line_break);
        bottomDivider = view.findViewById(ViewIds.v_vertical_divider);

        enableSwitch.setOnCheckedChangeListener(this);

        learnMoreView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                OnLearnMoreClickListener lm = FeatureViewHolder.this.learnMoreListener;
                if (lm == null) {
                    return;
                }
                // The stored listener must be a LearnMoreClickListener; any other implementation
                // throws ClassCastException.
                LearnMoreClickListener listener = (LearnMoreClickListener) lm;
                listener.presenter.openFeatureWebsite(listener.feature);
            }
        });

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                OnSettingsIconClickListener listener = FeatureViewHolder.this.settingsListener;
                if (listener == null) {
                    return;
                }
                // Same cast rule: only SettingsIconClickListener carries the presenter and feature
                // used here.
                SettingsIconClickListener iconListener = (SettingsIconClickListener) listener;
                iconListener.presenter.openSettings(iconListener.feature);
            }
        });
    }

    /**
     * Empty marker types; the click handlers cast them to the concrete listener classes to reach
     * the presenter and feature.
     */
    public interface OnLearnMoreClickListener {
    }

    public interface OnSettingsIconClickListener {
    }

    /**
     * Sets the checked state of the switch without notifying the toggle listener.
     */
    public void setEnabledSilently(boolean enabled) {
        // setChecked calls the listener when the state changes, so the listener is removed meanwhile
        enableSwitch.setOnCheckedChangeListener(null);
        enableSwitch.setChecked(enabled);
        enableSwitch.setOnCheckedChangeListener(this);
    }

    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean toggleValue) {
        ToggleListener toggleListener = this.toggleListener;
        if (toggleListener == null) {
            return;
        }
        toggleListener.onChanged(toggleValue);
    }
}
