package app.core.main.screens.wifisecurity;

import android.widget.CompoundButton;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

/**
 * Records the "don't warn me" box of the unsecured-network prompt; the buttons read its state.
 */
public class DontWarnCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final UnsecuredWifiNetworkActivity activity;

    public DontWarnCheckedListener(UnsecuredWifiNetworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only an analytics event is sent. Nothing is stored, because the buttons read the box's
        // state when they are clicked.
        activity.analytics.onLicenseUpdated("UnsecuredWifiNetworkActivity",
                "02 \u2013 Unsecured WiFi prompt \u2013 Don't warn " + (isChecked ? "checked" : "unchecked"), null, -1L);
    }
}
