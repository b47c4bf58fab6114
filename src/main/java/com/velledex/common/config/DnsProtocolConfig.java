/*
 * Describes one DNS resolver entry: its protocol (ip, doh or dot, with doh as the default), DoH
 * endpoint settings, plain IPv4/IPv6 server lists, timeout, auth and optional block-detection
 * rules. Several setters check the current protocol and throw when the field belongs to another
 * protocol, so the protocol must be set before those fields. The nested BlockDetectionConfig
 * judges whether an intercepted HTTP response or HTTPS buffer looks blocked by delegating to its
 * BlockedTrafficResponseConfig arrays. It also tests server addresses against CIDR matchers built
 * from the configured strings. validate only descends into the block-detection rules.
 */
package com.velledex.common.config;

import app.net.cidr.CidrMatcher;
import app.cache.error.SilentException;
import app.cache.error.WrappedException;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DnsProtocolConfig implements MoboConfigBase {

  public static enum SupportedProtocols { // Supported DNS protocols.
    IP("ip"), DOH("doh"), DOT("dot");

    private final String _name;

    SupportedProtocols(String s) {
      _name = s;
    }

    public boolean matches(String s) {
      return _name.equalsIgnoreCase(s);
    }
  }

  public static enum CustomProtocolTypes {
    DEV("dev"), QA("qa"), PROD("prod");

    private final String _name;

    CustomProtocolTypes(String s) {
      _name = s;
    }

    public boolean matches(String s) {
      return _name.equalsIgnoreCase(s);
    }
  }

  public static final String CONTENT_TYPE = "application/dns-message";
  private String contentType = CONTENT_TYPE;
  private String description;
  private String displayName;
  /**
   * Stored as the constant's toString(), i.e. "DOH"; matches ignores case, so this default passes
   * the DoH checks in the setters.
   */
  private String protocol = SupportedProtocols.DOH.toString(); // Default protocol.
  private String uri;
  private String provider;
  /**
   * Default of 30000 ms, i.e. 30 seconds.
   */
  private int timeoutMillis = 30000;
  private AuthRequesterConfig auth = new AuthRequesterConfig();
  private BlockDetectionConfig blockDetection;
  private String[] servers4;
  private String[] servers6;
  private String server;

  /** Returns the configured {@link AuthRequesterConfig}. */
  public AuthRequesterConfig getAuth() {
    return auth;
  }

  public BlockDetectionConfig getBlockDetection() {
    return blockDetection;
  }

  public String getContentType() {
    return contentType;
  }

  public String getDescription() {
    // The stored value passes through LocalizedTextConfig.get on every read, not when it is set.
    return LocalizedTextConfig.get(description);
  }

  public String getDisplayName() {
    return LocalizedTextConfig.get(displayName);
  }

  public String getProtocol() {
    return protocol;
  }

  /**
   * Unlike the other getters, a missing value raises a checked exception instead of returning
   * null.
   */
  public String getProvider() throws WrappedException {
    if (provider == null) {
      throw new WrappedException("No auth provider configured");
    }
    return provider;
  }

  public String getServer() {
    return server;
  }

  public String[] getServers4() {
    return servers4;
  }

  public String[] getServers6() {
    return servers6;
  }

  /** Returns true if the server is listed in the IPv4 or IPv6 servers, ignoring case. */
  public boolean hasServer(String serverIp) {
    // The IPv4 list is searched first and the IPv6 list only when nothing was found there. Null
    // lists are skipped, so with both unset the result is false. Comparison ignores case:
    // "FE80::1" matches "fe80::1".
    boolean found = false;
    if (servers4 != null) {
      for (String server4 : servers4) {
        if (server4.equalsIgnoreCase(serverIp)) {
          found = true;
          break;
        }
      }
    }
    if (!found && servers6 != null) {
      for (String server6 : servers6) {
        if (server6.equalsIgnoreCase(serverIp)) {
          return true;
        }
      }
    }
    return found;
  }

  public int getTimeoutMillis() {
    return timeoutMillis;
  }

  public String getUri() {
    return uri;
  }

  public void setAuth(AuthRequesterConfig auth) {
    this.auth = auth;
  }

  public void setBlockDetection(BlockDetectionConfig bd) {
    this.blockDetection = bd;
  }

  public void setContentType(String contentType) {
    // Accepted only while protocol is doh; setting protocol to ip first makes this throw.
    if (!SupportedProtocols.DOH.matches(protocol)) {
      throw new IllegalArgumentException("Content-Type only applicable for DOH");
    }
    this.contentType = contentType;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public void setServer(String serverIp) {
    // Same doh-only rule as setUri.
    if (!SupportedProtocols.DOH.matches(protocol)) {
      throw new IllegalArgumentException("URI only applicable for DOH");
    }
    this.server = serverIp;
  }

  public void setServers4(String[] servers4) {
    // Uses matches, so the protocol comparison ignores case. Protocol must be set before the
    // server lists.
    if (!SupportedProtocols.IP.matches(protocol)) {
      throw new IllegalArgumentException("URI only applicable for DOH");
    }
    this.servers4 = servers4;
  }

  public void setServers6(String[] servers6) {
    // Same ip-only rule as setServers4.
    if (!SupportedProtocols.IP.matches(protocol)) {
      throw new IllegalArgumentException("URI only applicable for DOH");
    }
    this.servers6 = servers6;
  }

  public void setTimeoutMillis(int timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }

  public void setUri(String uri) {
    if (!SupportedProtocols.DOH.matches(protocol)) {
      throw new IllegalArgumentException("URI only applicable for DOH");
    }
    this.uri = uri;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // Block detection is optional; without it, nothing in this entry is checked.
    if (blockDetection != null) {
      blockDetection.validate();
    }
  }

  // Criteria for marking intercepted http and https traffic as blocked.
  public static class BlockDetectionConfig implements MoboConfigBase {

    private BlockedTrafficResponseConfig[] http;
    private BlockedTrafficResponseConfig[] https;

    private int minNotificationInterval = 30000; // do not fire consequent notifications before this many msec
    /**
     * Both defaults are the names of customizable string keys, not display text.
     */
    private String notifTitle = LocalizedTextConfig.CustomizableStrings.notifBlockedTitle.name();
    private String notifText = LocalizedTextConfig.CustomizableStrings.notifBlockedText.name();
    private String[] serverCidrs; // CIDRs for the servers.
    private List<CidrMatcher> serverCidrSubnets; // Built from {@link #serverCidrs}.

    private String[] hostnamesForStatsource;
    /**
     * Backing set for isHostnameForStatsource. setHostnamesForStatsource fills it, and validate
     * merges the array field into it. Lookups are exact and case-sensitive, since HashSet uses
     * equals.
     */
    private Set<String> hostnamesForStatsourceSet = new HashSet<>();

    /**
     * Starts a new list on each call, so calling it from both setServerCidrs and validate does not
     * duplicate matchers. With null CIDRs the previous list is left as it is.
     */
    private void setServerCidrSubnets() {
      if (serverCidrs != null) {
        serverCidrSubnets = new ArrayList<>();
        for (String cidr : serverCidrs) {
          try {
            serverCidrSubnets.add(new CidrMatcher(cidr));
          } catch (IllegalArgumentException | SilentException e) {
            // Invalid CIDRs are skipped.
          }
        }
      }
    }

    public String[] getHostnamesForStatsource() {
      return hostnamesForStatsource;
    }

    public BlockedTrafficResponseConfig[] getHttp() {
      return http;
    }

    public BlockedTrafficResponseConfig[] getHttps() {
      return https;
    }

    public int getMinNotificationInterval() {
      return minNotificationInterval;
    }

    public String getNotifText() {
      return notifText;
    }

    public String getNotifTitle() {
      return notifTitle;
    }

    public String[] getServerCidrs() {
      return serverCidrs;
    }

    /** Returns true if content intercepted in the buffer matches any https {@link BlockedTrafficResponseConfig}. */
    public boolean isBlocked(ByteBuffer buffer, int responseOffset, boolean decryptSuccessful) {
      // A null https array means there are no https rules, so nothing is reported blocked.
      if (https == null) {
        return false;
      }
      // Stops at the first rule that reports a block.
      for (BlockedTrafficResponseConfig conf : https) {
        if (conf.isBlocked(buffer, responseOffset, decryptSuccessful)) {
          return true;
        }
      }
      return false;
    }

    public boolean isHostnameForStatsource(String hostname) {
      return hostnamesForStatsourceSet.contains(hostname);
    }

    /** Returns true if {@param serverCidr} is in the configured server CIDRs. */
    public boolean isServerCidrAddress(String serverCidr) {
      // Stays null until CIDRs are set. A matcher that throws on this address is skipped, and the
      // next subnet is tried instead of failing the whole check.
      if (serverCidrSubnets != null) {
        for (CidrMatcher m : serverCidrSubnets) {
          try {
            if (m.matches(serverCidr)) {
              return true;
            }
          } catch (IllegalArgumentException | SilentException e) {
            // Try the next subnet.
          }
        }
      }

      return false;
    }

    public void setHostnamesForStatsource(String[] s) {
      // Replaces the whole set, dropping any entries that validate added earlier.
      hostnamesForStatsourceSet = new HashSet<>(Arrays.asList(s));
    }

    public void setHttp(BlockedTrafficResponseConfig[] http) {
      this.http = http;
    }

    public void setHttps(BlockedTrafficResponseConfig[] https) {
      this.https = https;
    }

    public void setMinNotificationInterval(int interval) {
      this.minNotificationInterval = interval;
    }

    public void setNotifText(String notifText) {
      this.notifText = notifText;
    }

    public void setNotifTitle(String notifTitle) {
      this.notifTitle = notifTitle;
    }

    public void setServerCidrs(String[] serverCidrs) {
      this.serverCidrs = serverCidrs;
      // Builds the matchers at once, so isServerCidrAddress works before validate runs.
      setServerCidrSubnets();
    }

    @Override
    public void validate() throws IllegalArgumentException {
      // Rebuilds the CIDR matchers from the current serverCidrs; invalid CIDRs are dropped quietly
      // and do not fail validation.
      setServerCidrSubnets();

      if (http != null) {
        for (BlockedTrafficResponseConfig conf : http) {
          conf.validate();
        }
      }
      if (https != null) {
        for (BlockedTrafficResponseConfig conf : https) {
          conf.validate();
        }
      }

      if (hostnamesForStatsource != null) {
       // addAll ignores duplicates, so repeated validate calls leave the set unchanged.
       hostnamesForStatsourceSet.addAll(Arrays.asList(hostnamesForStatsource));
      }
    }

    /** Returns true if {@param response} matches any http {@link BlockedTrafficResponseConfig}. */
    public boolean isBlocked(HttpResponse response, HttpRequest httpRequest, boolean[] produceLogs) {
      // Same first-match rule as the https variant, applied to a parsed HTTP response; produceLogs
      // is handed to each rule unchanged.
      if (http == null) {
        return false;
      }
      for (BlockedTrafficResponseConfig conf : http) {
        if (conf.isBlocked(response, httpRequest, produceLogs)) {
          return true;
        }
      }
      return false;
    }
  }
}
