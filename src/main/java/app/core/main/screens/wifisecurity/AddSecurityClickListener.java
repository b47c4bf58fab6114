package app.core.main.screens.wifisecurity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

/**
 * "Add security" on the unsecured-network prompt: remembers the network for automatic security
 * when the box is ticked, then opens the screen that secures it.
 */
public class AddSecurityClickListener implements View.OnClickListener {
    public final UnsecuredWifiNetworkActivity activity;
    public final CheckBox alwaysCheckBox;

    public AddSecurityClickListener(UnsecuredWifiNetworkActivity activity, CheckBox alwaysCheckBox) {
        this.activity = activity;
        this.alwaysCheckBox = alwaysCheckBox;
    }

    @Override
    public void onClick(View v) {
        activity.analytics.onLicenseUpdated(
                "UnsecuredWifiNetworkActivity", "02 \u2013 Unsecured WiFi prompt \u2013 Add Security", null, -1L);
        // The network is remembered only when the feature is enabled, the box is ticked and the
        // SSID is known; the BSSID is passed as it is.
        if (activity.isFeatureEnabled && alwaysCheckBox.isChecked() && activity.ssid != null) {
            activity.wifiService.putValue(activity.ssid, activity.bssid, true);
        }
        // The securing screen is started before the prompt finishes, so the prompt is gone from
        // the recents list.
        UnsecuredWifiNetworkActivity.startActivityWithExtras(activity, new Intent(activity, activity.getDialogClass()));
        activity.finishAndRemoveTask();
    }
}
