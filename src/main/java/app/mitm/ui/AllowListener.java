/*
 * Click handler for continuing despite a possible man-in-the-middle warning. It records the
 * current SSID as accepted in the listener's shared state, clears the pending-response flag and
 * closes the activity.
 */
package app.mitm.ui;

import android.view.View;

import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;

import f.g.k.cacheentry.AbstractCacheListener;
import f.g.k.cacheentry.CacheEntry;

public class AllowListener implements View.OnClickListener {
  public final MITMWarningActivity activity;

  public AllowListener(MITMWarningActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    MITMWarningActivity.LOGGER.warn("user cancelled MITM dialog for: {} allowing possible MITM", activity.ssid);
    AbstractCacheListener vpnSettings = activity.vpnSettings;
    String ssid = activity.ssid;
    AbstractCacheListener.logger.warn("MITM allowed: {}", ssid);
    // This CacheEntry is the listener's own state object, so the stored flag, the SSID in url and
    // the cleared timestamp are visible to anything reading vpnSettings.state.
    CacheEntry entry = vpnSettings.state;
    entry.stored = true;
    entry.url = ssid;
    entry.timestamp = null;
    vpnSettings.awaitingResponse = false;
    // onEvent() is not called on this path; the activity finishes with only the entry and flag
    // updated.
    activity.doFinish();
  }
}
