package com.velledex.common.config;

import com.velledex.common.config.utils.LocalizedYmlUtils;

import app.cache.error.WrappedException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Load-balancing, double-tap and connection-test settings. The three policy arrays below are
 * parallel and indexed by policy position.
 */
public class WifiBondingConfig implements MoboConfigBase {
  public static class DNSHeartbeatConfig {
    /** The connect idle threshold MS. */
    private long connectIdleThresholdMS = 2_000L;

    /** The dns heartbeat interval MS. */
    private long dnsHeartbeatIntervalMS = 1_000L;

    /** The dns heartbeat query. */
    private String dnsHeartbeatQuery = "google.com";

    /** The dns idle threshold MS. */
    private long dnsIdleThresholdMS = 2_000L;

    /** The tcp idle threshold MS. */
    private long tcpIdleThresholdMS = 5_000L;

    /**
     * Gets the connect idle threshold MS.
     *
     * @return the connect idle threshold MS
     */
    public long getConnectIdleThresholdMS() {
      return connectIdleThresholdMS;
    }

    /**
     * Gets the dns heartbeat interval MS.
     *
     * @return the dns heartbeat interval MS
     */
    public long getDnsHeartbeatIntervalMS() {
      return dnsHeartbeatIntervalMS;
    }

    /**
     * Gets the dns heartbeat query.
     *
     * @return the dns heartbeat query
     */
    public String getDnsHeartbeatQuery() {
      return dnsHeartbeatQuery;
    }

    /**
     * Gets the dns idle threshold MS.
     *
     * @return the dns idle threshold MS
     */
    public long getDnsIdleThresholdMS() {
      return dnsIdleThresholdMS;
    }

    /**
     * Gets the tcp idle threshold MS.
     *
     * @return the tcp idle threshold MS
     */
    public long getTcpIdleThresholdMS() {
      return tcpIdleThresholdMS;
    }

    /**
     * Sets the connect idle threshold MS.
     *
     * @param connectIdleThresholdMS the new connect idle threshold MS
     */
    public void setConnectIdleThresholdMS(long connectIdleThresholdMS) {
      this.connectIdleThresholdMS = connectIdleThresholdMS;
    }

    /**
     * Sets the dns heartbeat interval MS.
     *
     * @param dnsHeartbeatIntervalMS the new dns heartbeat interval MS
     */
    public void setDnsHeartbeatIntervalMS(long dnsHeartbeatIntervalMS) {
      this.dnsHeartbeatIntervalMS = dnsHeartbeatIntervalMS;
    }

    /**
     * Sets the dns heartbeat query.
     *
     * @param dnsHeartbeatQuery the new dns heartbeat query
     */
    public void setDnsHeartbeatQuery(String dnsHeartbeatQuery) {
      this.dnsHeartbeatQuery = dnsHeartbeatQuery;
    }

    /**
     * Sets the dns idle threshold MS.
     *
     * @param dnsIdleThresholdMS the new dns idle threshold MS
     */
    public void setDnsIdleThresholdMS(long dnsIdleThresholdMS) {
      this.dnsIdleThresholdMS = dnsIdleThresholdMS;
    }

    /**
     * Sets the tcp idle threshold MS.
     *
     * @param tcpIdleThresholdMS the new tcp idle threshold MS
     */
    public void setTcpIdleThresholdMS(long tcpIdleThresholdMS) {
      this.tcpIdleThresholdMS = tcpIdleThresholdMS;
    }
  }
  /** The policy descriptions titles. */
  private String[] policyDescriptionTitles = { "bondConservativeTitle",
      "bondModerateTitle", "Aggressive" };

  /** The policy descriptions. */
  private String[] policyDescriptionTexts = { "bondConservativeText",
      "bondModerateText", "bondAggresiveText" };

  /** The policy names. */
  private String[] policyNames = { "Conservative", "Moderate", "Aggressive" };

  /** The policy values. */
  private String[][] policyValues = {
      { "9", "25" },
      { "2", "40" },
      { "1", "60" }, };

  /** The policy. */
  private String policy = "Conservative";

  /** The L benabled. */
  private boolean LBenabled = false;
  
  /** The double tap enabled. */
  private boolean doubleTap = false;

  /** The L bwifi threshold. */
  private int LBwifiThreshold =
      Integer.parseInt(getPolicyValues()[0]);

  /** The L bpercent. */
  private String LBpercent = getPolicyValues()[1];

  /** The L broaming. */
  private boolean LBRoaming = false;

  /** The enable quality autoswitch. */
  private boolean enableQualityAutoswitch = true;

  /** The D tmin rssi. */
  private int DTminRssi = -60;

  /** The track signal level. */
  private boolean trackSignalLevel = true;

  /**
   * The user agents that are only allowed over cellular networks.
   */
  private String[] cellularOnlyAgents = new String[0];

  /**
   * The address used for the connection test.
   */
  private String connectionTestAddress = "8.8.8.8";

  /**
   * The port to be tested
   */
  private int connectionTestPort = 53;

  /**
   * Whether the connection test uses a secure socket.
   */
  private boolean connectionTestSecure = false;

  /**
   * The connection test timeout in milliseconds.
   */
  private int connectionTestTimeoutMS = 5_000;

  /**
   * Whether handlers are reset when the connection switches.
   */
  private boolean resetHandlersOnSwitch = true;

  /**
   * Whether throttled requests are load-balanced.
   */
  private boolean loadBalanceThrottledRequests = false;

  /**
   * Whether to check that bonding is allowed.
   */
  private boolean checkBondingAllowed = false;

  /**
   * The DNS heartbeat config.
   */
  private DNSHeartbeatConfig dnsHeartbeatConfig = new DNSHeartbeatConfig();

  /**
   * The threshold of good Wi-Fi connections.
   */
  private int goodWifiConnectionsThreshold = 2;

  /**
   * The threshold of good Wi-Fi reads.
   */
  private int goodWifiReadsThreshold = 15;

  /**
   * The regexes of domains whose connections are not reset when switching
   * networks.
   */
  private String[] resetConnectionBlacklistDomainRegexs =
    new String[] { "(?i)dcs-live.*apis\\.anvato\\.net.*" };

  /**
   * The {@link Pattern patterns} of
   * {@link #resetConnectionBlacklistDomainRegexs}.
   */
  private List<Pattern> resetConnectionBlacklistDomainPatterns =
      new LinkedList<>();

  /**
   * Make reset connection blacklist domain patterns.
   */
  private void makeResetConnectionBlacklistDomainPatterns() {
    // Rebuilds the compiled list from the regex strings. Invalid regexes are skipped silently, so
    // they never match a domain.
    resetConnectionBlacklistDomainPatterns.clear();
    if (resetConnectionBlacklistDomainRegexs != null) {
      for (String r : resetConnectionBlacklistDomainRegexs) {
        try {
          resetConnectionBlacklistDomainPatterns.add(Pattern.compile(r));
        } catch (PatternSyntaxException e) {
          continue;
        }
      }
    }
  }

  /**
   * Gets the cellular only agents.
   *
   * @return the cellular only agents
   */
  public String[] getCellularOnlyAgents() {
    return cellularOnlyAgents;
  }

  /**
   * Gets the connection test address.
   *
   * @return the connection test address
   */
  public String getConnectionTestAddress() {
    return connectionTestAddress;
  }

  /**
   * Gets the connection test port.
   *
   * @return the connection test port
   */
  public int getConnectionTestPort() {
    return connectionTestPort;
  }

  /**
   * Gets the connection test timeout MS.
   *
   * @return the connection test timeout MS
   */
  public int getConnectionTestTimeoutMS() {
    return connectionTestTimeoutMS;
  }

  /**
   * Gets the D tmin rssi.
   *
   * @return the D tmin rssi
   */
  public int getDTminRssi() {
    return DTminRssi;
  }

  /**
   * Gets the dns heartbeat config.
   *
   * @return the dns heartbeat config
   */
  public DNSHeartbeatConfig getDnsHeartbeatConfig() {
    return dnsHeartbeatConfig;
  }

  /**
   * Gets the good wifi connections threshold.
   *
   * @return the good wifi connections threshold
   */
  public int getGoodWifiConnectionsThreshold() {
    return goodWifiConnectionsThreshold;
  }

  /**
   * Gets the good wifi reads threshold.
   *
   * @return the good wifi reads threshold
   */
  public int getGoodWifiReadsThreshold() {
    return goodWifiReadsThreshold;
  }

  /**
   * Gets the L bpercent.
   *
   * @return the L bpercent
   */
  public String getLBpercent() {
    return LBpercent;
  }

  /**
   * Gets the L bwifi threshold.
   *
   * @return the L bwifi threshold
   */
  public int getLBwifiThreshold() {
    return LBwifiThreshold;
  }

  /**
   * Gets the policy.
   *
   * @return the policy
   */
  public String getPolicy() {
    return policy;
  }

  /**
   * Gets the policy descriptions.
   *
   * @return the policy descriptions
   */
  public String[] getPolicyDescriptionTexts() {
    // Entries are localization keys resolved at call time, not display text.
    return LocalizedYmlUtils.getLocalizedStringArray(policyDescriptionTexts);
  }

  /**
   * Gets the policy descriptions titles.
   *
   * @return the policy descriptions titles
   */
  public String[] getPolicyDescriptionTitles() {
    return LocalizedYmlUtils.getLocalizedStringArray(policyDescriptionTitles);
  }

  /**
   * Gets the policy index.
   *
   * @param s the s
   * @return the policy index
   * @throws WrappedException the wrapped exception
   */
  public int getPolicyIndex(String s) throws WrappedException {
    // Matching is exact and case-sensitive. A null name throws NullPointerException.
    for (int i = 0; i < policyNames.length; i++) {
      if (s.equals(policyNames[i])) {
        return i;
      }
    }

    throw new WrappedException("Unknown policy: " + s);
  }

  /**
   * Gets the policy names.
   *
   * @return the policy names
   */
  public String[] getPolicyNames() {
    return policyNames;
  }

  /**
   * Gets the policy values.
   *
   * @return the policy values
   */
  public String[] getPolicyValues() {
    // Turns an unknown current policy into an unchecked exception. Field initialisers call this,
    // so the default policy must be one of policyNames.
    try {
      return getPolicyValues(policy);
    } catch (WrappedException e) {
      throw new IllegalStateException("Invalid policy: " + policy);
    }
  }

  /**
   * Gets the policy values.
   *
   * @param s the s
   * @return the policy values
   * @throws WrappedException the wrapped exception
   */
  public String[] getPolicyValues(String s) throws WrappedException {
    // Returns the shared row, not a copy; writing into it changes the policy's values for
    // everyone.
    return policyValues[getPolicyIndex(s)];
  }

  /**
   * Gets the resets the connection blacklist domain regexs.
   *
   * @return the resets the connection blacklist domain regexs
   */
  public String[] getResetConnectionBlacklistDomainRegexs() {
    return resetConnectionBlacklistDomainRegexs;
  }

  /**
   * Gets the settings descriptions.
   *
   * @return the settings descriptions
   */
  public List<String> getSettingsDescriptions() {
    List<String> descriptions = new ArrayList<>();
    String[] titles = getPolicyDescriptionTitles();
    String[] texts = getPolicyDescriptionTexts();

    // Assumes the texts array is at least as long as the titles array; otherwise an index
    // exception is thrown.
    for (int i = 0; i < titles.length; i++) {
      descriptions.add("\n" + titles[i] + ":\n" + texts[i]);
    }

    return descriptions;
  }

  /**
   * Checks if is check bonding allowed.
   *
   * @return true, if is check bonding allowed
   */
  public boolean isCheckBondingAllowed() {
    return checkBondingAllowed;
  }

  /**
   * Checks if connection-test over a secure socket is enabled.
   * 
   * @return true if the connection test is secure
   */
  public boolean isConnectionTestSecure() {
    return connectionTestSecure;
  }

  /**
   * Checks if double tap is enabled.
   * 
   * @return true if double tap is enabled
   */
  public boolean isDoubleTap() {
    return doubleTap;
  }

  /**
   * Checks if is enable quality autoswitch.
   *
   * @return true, if is enable quality autoswitch
   */
  public boolean isEnableQualityAutoswitch() {
    return enableQualityAutoswitch;
  }

  /**
   * Checks if is enabled.
   *
   * @return true, if is enabled
   */
  public boolean isEnabled() {
    // Counts as enabled when either load balancing or double-tap mode is on.
    return LBenabled || doubleTap;
  }

  /**
   * Checks if is L broaming.
   *
   * @return true, if is L broaming
   */
  public boolean isLBRoaming() {
    return LBRoaming;
  }

  /**
   * Checks if is L benabled.
   *
   * @return true, if is L benabled
   */
  public boolean isLBenabled() {
    return LBenabled;
  }

  /**
   * Checks if is load balance throttled requests.
   *
   * @return true, if is load balance throttled requests
   */
  public boolean isLoadBalanceThrottledRequests() {
    return loadBalanceThrottledRequests;
  }

  /**
   * Checks if the provided domain matches a {@link Pattern} that is specified
   * to preserve connections when a network-swap occurs.
   *
   * @param domain
   *          The domain to be checked
   * @return {@code true} if the domain should {@code NOT} have its connections
   *         terminated on a network-swap.
   */
  public boolean isResetConnectionBlacklistedDomain(String domain) {
    // The compiled list starts empty, so the default regex has no effect until validate() or the
    // regex setter builds it. The whole domain must match. A null domain throws once any pattern
    // exists.
    for (Pattern p : resetConnectionBlacklistDomainPatterns) {
      if (p.matcher(domain).matches()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks if is reset handlers on switch.
   *
   * @return true, if is reset handlers on switch
   */
  public boolean isResetHandlersOnSwitch() {
    return resetHandlersOnSwitch;
  }

  /**
   * Checks if is track signal level.
   *
   * @return true, if is track signal level
   */
  public boolean isTrackSignalLevel() {
    return trackSignalLevel;
  }

  /**
   * Sets the cellular only agents.
   *
   * @param cellularOnlyAgents the new cellular only agents
   */
  public void setCellularOnlyAgents(String[] cellularOnlyAgents) {
    this.cellularOnlyAgents = cellularOnlyAgents;
  }

  /**
   * Sets the check bonding allowed.
   *
   * @param checkBondingAllowed the new check bonding allowed
   */
  public void setCheckBondingAllowed(boolean checkBondingAllowed) {
    this.checkBondingAllowed = checkBondingAllowed;
  }

  /**
   * Sets the connection test address.
   *
   * @param connectionTestAddress the new connection test address
   */
  public void setConnectionTestAddress(String connectionTestAddress) {
    this.connectionTestAddress = connectionTestAddress;
  }
  
  /**
   * Sets the connection test port.
   * 
   * @param port the port used for connection testing
   */
  public void setConnectionTestPort(int port) {
    this.connectionTestPort = port;
  }
  
  /**
   * Set whether a secure connection should be established for connection
   * testing.
   * 
   * @param isSecure whether connection test will be secure or not 
   */
  public void setConnectionTestSecure(boolean isSecure) {
    this.connectionTestSecure = isSecure;
  }

  /**
   * Sets the connection test timeout MS.
   *
   * @param connectionTestTimeoutMS the new connection test timeout MS
   */
  public void setConnectionTestTimeoutMS(int connectionTestTimeoutMS) {
    this.connectionTestTimeoutMS = connectionTestTimeoutMS;
  }

  /**
   * Sets the D tmin rssi.
   *
   * @param dTminRssi the new D tmin rssi
   */
  public void setDTminRssi(int dTminRssi) {
    DTminRssi = dTminRssi;
  }

  /**
   * Sets the dns heartbeat config.
   *
   * @param dnsHeartbeatConfig the new dns heartbeat config
   */
  public void setDnsHeartbeatConfig(DNSHeartbeatConfig dnsHeartbeatConfig) {
    this.dnsHeartbeatConfig = dnsHeartbeatConfig;
  }

  /**
   * Sets the double tap mode enabled.
   * 
   * @param b whether mode is enabled or not
   */
  public void setDoubleTap(boolean b) {
    this.doubleTap = b;
  }

  /**
   * Sets the enable quality autoswitch.
   *
   * @param enableQualityAutoswitch the new enable quality autoswitch
   */
  public void setEnableQualityAutoswitch(boolean enableQualityAutoswitch) {
    this.enableQualityAutoswitch = enableQualityAutoswitch;
  }

  /**
   * Sets the good wifi connections threshold.
   *
   * @param goodWifiConnectionsThreshold
   *          the new good wifi connections threshold
   */
  public void setGoodWifiConnectionsThreshold(
      int goodWifiConnectionsThreshold) {
    this.goodWifiConnectionsThreshold = goodWifiConnectionsThreshold;
  }

  /**
   * Sets the good wifi reads threshold.
   *
   * @param goodWifiReadsThreshold the new good wifi reads threshold
   */
  public void setGoodWifiReadsThreshold(int goodWifiReadsThreshold) {
    this.goodWifiReadsThreshold = goodWifiReadsThreshold;
  }

  /**
   * Sets the L broaming.
   *
   * @param lBRoaming the new L broaming
   */
  public void setLBRoaming(boolean lBRoaming) {
    LBRoaming = lBRoaming;
  }

  /**
   * Sets the L benabled.
   *
   * @param lBenabled the new L benabled
   */
  public void setLBenabled(boolean lBenabled) {
    LBenabled = lBenabled;
  }

  /**
   * Sets the L bpercent.
   *
   * @param lBpercent the new L bpercent
   */
  public void setLBpercent(String lBpercent) {
    LBpercent = lBpercent;
  }

  /**
   * Sets the L bwifi threshold.
   *
   * @param lBwifiThreshold the new L bwifi threshold
   */
  public void setLBwifiThreshold(int lBwifiThreshold) {
    LBwifiThreshold = lBwifiThreshold;
  }

  /**
   * Sets the load balance throttled requests.
   *
   * @param loadBalanceThrottledRequests the new load balance throttled requests
   */
  public void setLoadBalanceThrottledRequests(
      boolean loadBalanceThrottledRequests) {
    this.loadBalanceThrottledRequests = loadBalanceThrottledRequests;
  }

  /**
   * Sets the reset connection blacklist domain regexs.
   *
   * @param resetConnectionBlacklistDomainRegexs
   *          the new reset connection blacklist domain regexs
   */
  public void setResetConnectionBlacklistDomainRegexs(
      String[] resetConnectionBlacklistDomainRegexs) {
    this.resetConnectionBlacklistDomainRegexs =
        resetConnectionBlacklistDomainRegexs;
    // Recompiles immediately so the patterns always follow the regex strings.
    makeResetConnectionBlacklistDomainPatterns();
  }

  /**
   * Sets the reset handlers on switch.
   *
   * @param resetHandlersOnSwitch the new reset handlers on switch
   */
  public void setResetHandlersOnSwitch(boolean resetHandlersOnSwitch) {
    this.resetHandlersOnSwitch = resetHandlersOnSwitch;
  }

  @Override
  public void validate() {
    // Validate everything that could cause an exception
    try {
      // Only the upper bound is checked. Negative values pass, and a non-numeric value is reported
      // as an IllegalStateException.
      int l = Integer.parseInt(LBpercent);

      if (l > 100) {
        throw new IllegalStateException(
            "LB percentage invalid: " + LBpercent);
      }
    } catch (NumberFormatException ex) {
      throw new IllegalStateException(
          "LB percentage invalid: " + LBpercent, ex);
    }

    // This is where the default blacklist regexes first get compiled.
    makeResetConnectionBlacklistDomainPatterns();
  }


}
