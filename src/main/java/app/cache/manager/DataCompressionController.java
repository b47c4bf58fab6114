/*
 * Tracks whether the cache engine's wifi privacy is on and whether the usage quota was hit, and
 * passes ACTION_COMMAND intents to v0 when either changes. onStateChanged records the engine
 * state, and addListener and stop do nothing unless that state is 3 or 4 and the quota flag is
 * clear. addListener asks CacheUtil.shouldForward whether privacy should be on for the new
 * connection and sends a command only when the answer differs from the current flag. start()
 * clears the flags for a new session, and the shared fields are changed under the inherited lock.
 */
package app.cache.manager;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.cache.CacheUtil;
import app.cache.CompressionProxyState;
import app.cache.forwarding.BaseProxyNotificationState;
import app.cache.forwarding.ProxyResolver;
import app.cache.usage.AgentSettingsStore;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ConnectionTypeInfo;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Operates the data compression proxy. */
@Singleton
public class DataCompressionController extends BaseProxyNotificationState implements CommandListener {

  private static final String ACTION_COMMAND = "com.velledex.cacheengine.ACTION_COMMAND";

  public final Context context;
  @Inject public AgentSettingsStore quotaPolicy;
  public final ManualModeController deviceInfo;

  /**
   * Last privacy state sent to the engine, so addListener sends only on a change.
   */
  public boolean wifiPrivacyActive = false;
  /**
   * Set by stop() and cleared only by start(); while it is set, isStopped is true and addListener
   * returns early.
   */
  public boolean quotaReached = false;
  /**
   * Starts at 1, so isStateActive is false and addListener and stop return at once until
   * onStateChanged stores 3 or 4.
   */
  public int proxyState = 1;

  @Inject
  public DataCompressionController(Context context,
      ProxyResolver zone, PreferencesApi store, CompressionProxyState state,
      DataCompressionProxyManager proxy, NetworkPolicy settings, ManualModeController device) {
    super(zone, store, state, proxy, settings);
    this.context = context;
    this.deviceInfo = device;
  }

  @Override
  public boolean isStopped() {
    return super.isStopped() || quotaReached;
  }

  @Override
  public void start() {
    synchronized (lock) {
      wifiPrivacyActive = false;
      quotaReached = false;
      accessible = null;
      protectionEnabled = false;
    }
  }

  @Override
  public void stop() {
    // Returns when inactive or when the quota was already handled, so the report and warning
    // happen once per start().
    if (!isStateActive() || quotaReached) return;

    reportResult(false, quotaPolicy.getNames());

    LOGGER.warn("Max quota reached!");
    synchronized (lock) {
      // If privacy was on, the engine gets the same disable command addListener sends and the flag
      // is cleared.
      if (wifiPrivacyActive) {
        Intent disable = new Intent(ACTION_COMMAND).putExtra("command", 301);
        f.e.a.d.d.o.r.b.v0(context, disable);
        wifiPrivacyActive = false;
      }
      quotaReached = true;
      accessible = null;
    }
  }

  /** Stores the given time only while protection is enabled. */
  @Override
  public void setTimeout(long t) {
    if (protectionEnabled) this.lastSecureConnectionTime = t;
  }


  @Override
  public boolean isEnabled() {
    return wifiPrivacyActive;
  }

  /** @return the cached test result, or null if there is none. */
  @Override
  public Boolean getTestResult() {
    return accessible;
  }

  /** Call after current connection is updated to determine if wifi privacy should be enabled. */
  @Override
  public void addListener(final ConnectionTypeInfo connection) {
    if (!isStateActive() || quotaReached) return;

    // connection that triggered the privacy check
    DataCompressionProxyForwardingConfig config
    = proxyManager.getDcpConfig(connection, prefs, connectivity);

    // Combines the forwarding config for this connection with the quota store, device info, token,
    // connection subtype and the temporary per-SSID disable pref.
    boolean shouldEnabled =
      CacheUtil.shouldForward(
        config,
        quotaPolicy,
        deviceInfo,
        quotaPolicy.getToken(),
        connection.subType,
        prefs.getBoolean(PrefKey.SWF_TEMPORARILY_DISABLED_FOR_SSID));

    synchronized (lock) {
      // wifi privacy state change.
      if (shouldEnabled != wifiPrivacyActive) {
        wifiPrivacyActive = shouldEnabled;
        if (shouldEnabled) {
          LOGGER.warn("Wifi privacy enabled, connection="+connection);
          // An insecure connection is reported with the literal text "Open (none)" instead of a
          // security type.
          Intent enable = new Intent(ACTION_COMMAND)
          .putExtra("command", 300)
          .putExtra("string", connection.isSecure() ? connection.securityType : "Open (none)");
          f.e.a.d.d.o.r.b.v0(context, enable);
        } else {
          LOGGER.warn("Wifi privacy disabled, connection="+connection+" config="+config);
          Intent disable = new Intent(ACTION_COMMAND).putExtra("command", 301);
          f.e.a.d.d.o.r.b.v0(context, disable);
        }
      }

      // The cached test result is dropped after every check, so getTestResult returns null until
      // it is set again.
      accessible = null;
      final WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      // With wifi on and a different SSID, protection is dropped and the last SSID is forgotten,
      // so setTimeout stops recording.
      if (wifiMgr.isWifiEnabled() && !currentSsid.equals(mostRecentSsid)) {
        protectionEnabled = false;
        mostRecentSsid = "";
      }
    }
  }

  /** Clear cached values so they get refreshed. */
  @Override
  public void setAccessible(Boolean accessible) {
    // The argument is ignored; the cached result is always cleared.
    this.accessible = null;
  }

  /** Sends the enable or disable command to the cache engine. */
  @Override
  public void applyAccessible(final boolean b) {
    if (b) {
      Intent test = new Intent(ACTION_COMMAND).putExtra("command", 400);
      f.e.a.d.d.o.r.b.v0(context, test);
    } else if (MoboConfigInstance.get().getGlobal().isSendDcpDisableBroadcast()) {
      Intent disable = new Intent(ACTION_COMMAND).putExtra("command", 401);
      f.e.a.d.d.o.r.b.v0(context, disable);
    }
  }

  @Override
  public void onStateChanged(Context context, int state) {
    synchronized (lock) {
      this.proxyState = state;
    }
  }

  @Override
  public void onCommand(Context context, int cmd, int mkey, String svalue) {
    // do nothing
  }

  public final boolean isStateActive() {
    synchronized (lock) {
      // Read under the lock because onStateChanged writes proxyState under it.
      return (proxyState == 4 || proxyState == 3);
    }
  }

}
