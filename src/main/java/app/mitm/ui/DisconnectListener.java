/*
 * Click handler for the disconnect choice on the MITM warning screen. It reports an analytics
 * event and resets the listener's CacheEntry to not stored with an empty url. It then clears the
 * pending flag, calls the listener's onEvent and closes the activity.
 */
package app.mitm.ui;

import android.view.View;

import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;

import f.g.k.cacheentry.AbstractCacheListener;
import f.g.k.cacheentry.CacheEntry;

public class DisconnectListener implements View.OnClickListener {
  public final MITMWarningActivity activity;

  public DisconnectListener(MITMWarningActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.analytics.onLicenseUpdated("MITMWarningActivity", "MITM Disconnect from SSID", null, -1L);
    MITMWarningActivity.LOGGER.warn("user choose to disconnect from MITM");
    AbstractCacheListener vpnSettings = activity.vpnSettings;
    AbstractCacheListener.logger.warn("MITM disallowed");
    // Only stored and url are reset here; the timestamp is left as it was, whereas the allow path
    // sets it to null.
    CacheEntry entry = vpnSettings.state;
    entry.stored = false;
    entry.url = "";
    // The flag is cleared before onEvent() is called, and doFinish() runs only after onEvent()
    // returns.
    vpnSettings.awaitingResponse = false;
    // Unlike the allow path, this path takes the device off the network before finishing.
    vpnSettings.onEvent();
    activity.doFinish();
  }
}
