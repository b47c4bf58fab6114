/*
 * Handles the home screen's enable switch. It stores the new state under PrefKey.ENABLED, then
 * hands the state, the config's on or off label and itself back to the view.
 */
package app.welviza;

import android.widget.CompoundButton;

import com.velledex.common.config.ToggleEnabledUIConfig;

import app.prefs.PrefKey;

public class EnabledToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final HomePresenter feature;

    public final ToggleEnabledUIConfig toggleConfig;

    public EnabledToggleListener(HomePresenter feature, ToggleEnabledUIConfig toggleConfig) {
        this.feature = feature;
        this.toggleConfig = toggleConfig;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        feature.preferences.setBoolean(PrefKey.ENABLED, isChecked);
        feature.view.setToggleState(isChecked, isChecked ? toggleConfig.getLabelOn() : toggleConfig.getLabelOff(), this);
        // A problem report is sent only when the config asks for one on disable and the switch
        // just went off; switching on never sends one.
        if ((toggleConfig.isSendPROnDisable() && !isChecked)) {
            feature.connectionStatus.sendPr("Trial: User disabled");
        }
    }
}
