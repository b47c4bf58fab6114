package app.core.main.screens.wifisecurity;

import android.view.View;
import android.widget.CheckBox;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

/**
 * "Proceed without" on the unsecured-network prompt: counts the refusal, or with the box ticked
 * puts the network on the do-not-warn list, then closes the prompt.
 */
public class DeclineClickListener implements View.OnClickListener {
    public final UnsecuredWifiNetworkActivity activity;
    public final CheckBox doNotWarnCheckBox;

    public DeclineClickListener(UnsecuredWifiNetworkActivity activity, CheckBox doNotWarnCheckBox) {
        this.activity = activity;
        this.doNotWarnCheckBox = doNotWarnCheckBox;
    }

    @Override
    public void onClick(View v) {
        activity.analytics.onLicenseUpdated(
                "UnsecuredWifiNetworkActivity", "02 \u2013 Unsecured WiFi prompt \u2013 Decline", null, -1L);
        // With the feature off, nothing is recorded and the prompt just closes.
        if (activity.isFeatureEnabled) {
            // A ticked box passes getRetryCount()'s value and an unticked box passes 1.
            int count = doNotWarnCheckBox.isChecked() ? activity.wifiService.getRetryCount() : 1;
            UnsecuredWifiNetworkActivity.queryWifiStatus(activity, count);
        }
        activity.finishAndRemoveTask();
    }
}
