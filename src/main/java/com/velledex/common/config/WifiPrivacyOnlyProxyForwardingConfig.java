package com.velledex.common.config;

import app.prefs.ServerRegion;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwarding config that maps each server region to a fixed proxy hostname.
 */
public class WifiPrivacyOnlyProxyForwardingConfig
  extends DataCompressionProxyForwardingAlternateConfig {
  /** The serial version UID. */
  private static final long serialVersionUID = -8381439626256861516L;

  /** The allow manage networks to secure. */
  private boolean allowManageNetworksToSecure = true;

  /** The allow manage server location. */
  private boolean allowManageServerLocation = true;

  /**
   * Instantiates a new wifi privacy only proxy forwarding config.
   */
  public WifiPrivacyOnlyProxyForwardingConfig() {
    // Installs the built-in region map on every fresh instance.
    setProxyMap();
  }

  /**
   * Instantiates a new wifi privacy only proxy forwarding config.
   *
   * @param copy the copy
   */
  public WifiPrivacyOnlyProxyForwardingConfig(WifiPrivacyOnlyProxyForwardingConfig copy) {
    super(copy);
    // Takes the source's map and retry requests after the superclass copy, so they are set even if
    // the superclass copy leaves them out. Whether the map is copied or shared depends on
    // setProxyHostnameMapDirectly.
    this.setProxyHostnameMapDirectly(copy.getProxyHostnameMap());
    this.setNonSecureRetryRequests(copy.getNonSecureRetryRequests());
    this.allowManageNetworksToSecure = copy.allowManageNetworksToSecure;
    this.allowManageServerLocation = copy.allowManageServerLocation;
  }

  /**
   * Sets the proxy map.
   */
  private void setProxyMap() {
    final Map<ServerRegion, String> map = new HashMap<>();
    
    map.put(ServerRegion.AUTO, "node0.provider.example");
    map.put(ServerRegion.US_WEST, "node1.provider.example");
    map.put(ServerRegion.US_EAST, "node2.provider.example");
    map.put(ServerRegion.EU, "node3.provider.example");
    map.put(ServerRegion.ASIA_PACIFIC, "node4.provider.example");
    map.put(ServerRegion.QA, "node5.provider.example");
    map.put(ServerRegion.DEV, "node6.provider.example");
    map.put(ServerRegion.US, "node7.provider.example");
    map.put(ServerRegion.CA_CENTRAL, "node8.provider.example");

    this.setProxyHostnameMapDirectly(map);
  }

  /**
   * Checks if is allow manage networks to secure.
   *
   * @return true, if is allow manage networks to secure
   */
  public boolean isAllowManageNetworksToSecure() {
    return allowManageNetworksToSecure;
  }

  /**
   * Checks if is allow manage server location.
   *
   * @return true, if is allow manage server location
   */
  public boolean isAllowManageServerLocation() {
    return allowManageServerLocation;
  }

  /**
   * Sets the allow manage networks to secure.
   *
   * @param allowManageNetworksToSecure the new allow manage networks to secure
   */
  public void setAllowManageNetworksToSecure(
      boolean allowManageNetworksToSecure) {
    this.allowManageNetworksToSecure = allowManageNetworksToSecure;
  }

  /**
   * Sets the allow manage server location.
   *
   * @param allowManageServerLocation the new allow manage server location
   */
  public void setAllowManageServerLocation(
      boolean allowManageServerLocation) {
    this.allowManageServerLocation = allowManageServerLocation;
  }

}
