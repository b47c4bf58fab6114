package app.core.main.screens.wifisecurity;

import android.view.View;

import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

/**
 * "Subscribe" on the unsecured-network prompt, shown while the feature is not bought: opens the
 * subscription screen.
 */
public class SubscribeClickListener implements View.OnClickListener {
    public final UnsecuredWifiNetworkActivity activity;

    public SubscribeClickListener(UnsecuredWifiNetworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.analytics.onLicenseUpdated(
                "UnsecuredWifiNetworkActivity", "02 \u2013 Unsecured WiFi prompt \u2013 Subscribe", null, -1L);
        // The prompt is closed right after the subscription screen is started, so it does not come
        // back on Back.
        UnsecuredWifiNetworkActivity.startActivityWithExtras(activity,
                SubscriptionsActivity.createIntent(activity, "subscribe", true));
        activity.finishAndRemoveTask();
    }
}
