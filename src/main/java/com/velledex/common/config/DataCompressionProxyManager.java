/*
 * Builds and caches a DataCompressionProxyForwardingConfig chosen by the global config instance
 * from the current connection, network policy and preferences. Callers either take the cached
 * value, force a rebuild with fresh inputs through updateDcpConfig, or read the cache alone, which
 * throws WrappedException until a first build has happened.
 */
package com.velledex.common.config;

import app.prefs.ConnectionTypeInfo;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ServerRegion;
import app.cache.error.WrappedException;
import app.di.ProxyController;
import app.setup.auth.JsonUtils;

/**
 * Makes a DataCompressionProxyForwardingConfig
 *
 */
public class DataCompressionProxyManager
{
  /**
   * Last config built; null until a call with inputs has built one.
   */
  private DataCompressionProxyForwardingConfig dcpConfig;
  private final Object dcpConfigLock = new Object();

  /**
   * Reads connection type, security flag and security type from cti, active, Wi-Fi-only and
   * metered state from networkPolicy, and region, compression, secured Wi-Fi lists and place
   * shifting from prefs, then lets the global config pick the result.
   */
  private DataCompressionProxyForwardingConfig makeDcpConfig(ConnectionTypeInfo cti, PreferencesApi prefs, NetworkPolicy networkPolicy)
  {
    DataCompressionProxyForwardingConfig dcpConfig =
        MoboConfigInstance.get().getGlobal().getDataCompressionProxyForwardingConfig(cti.connectionType,
          cti.isSecure(),
          cti.securityType,
          networkPolicy.isActive(),
          networkPolicy.isWifiOnly(),
          ProxyController.isSecureWifiAllowed(prefs),
          ServerRegion.fromString(prefs.getString(PrefKey.DCP_SERVER_REGION)),
          prefs.getBoolean(PrefKey.ALLOW_WIFI_COMPRESSION),
          prefs.getString(PrefKey.WIFI_NETWORKS_TO_SECURE),
          networkPolicy.isMetered(),
          prefs.getBoolean(PrefKey.PROTECT_SECURE_WIFIS),
          prefs.getBoolean(PrefKey.PLACE_SHIFTING),
          prefs,
          JsonUtils.fromPreferences(prefs)
          );
      return dcpConfig;
  }

  public DataCompressionProxyForwardingConfig getDcpConfig() throws WrappedException
  {
    // Never builds; a caller that may run before any build must use an overload that takes inputs.
    if (dcpConfig != null)
      return dcpConfig;
    else
      throw new WrappedException("no DCP config");
  }

  /**
   * Updates DCP config with new Connectivity, Network Policy and Preferences
   */
  public DataCompressionProxyForwardingConfig updateDcpConfig(ConnectionTypeInfo cti, PreferencesApi prefs, NetworkPolicy networkPolicy)
  {
    return getDcpConfig(true, cti, prefs, networkPolicy);
  }

  public DataCompressionProxyForwardingConfig getDcpConfig(boolean update, ConnectionTypeInfo cti, PreferencesApi prefs, NetworkPolicy networkPolicy)
  {

    synchronized(dcpConfigLock)
    {
      // With update false, later calls return the cached config and ignore their arguments; the
      // lock makes two concurrent first calls run in turn, so the second finds the config already
      // built.
      if (dcpConfig == null || update)
      {
        dcpConfig = makeDcpConfig(cti, prefs, networkPolicy);
      }
      return dcpConfig;
    }
  }

  public DataCompressionProxyForwardingConfig getDcpConfig(ConnectionTypeInfo cti, PreferencesApi prefs, NetworkPolicy networkPolicy)
  {
    return getDcpConfig(false, cti, prefs, networkPolicy);
  }
}
