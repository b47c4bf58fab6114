package com.velledex.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-call endpoint settings keyed by call name, with shared hostname and timeout values used when
 * a call leaves them unset.
 */
public class WebApiConfig implements MoboConfigBase {
  public static class WebApiEndpointConfig implements MoboConfigBase {

    /** The hostname. */
    private String hostname = "";

    /** The method. */
    private String method = "POST";

    /** The path. */
    private String path = "";

    /** The port. */
    private int port = 443;

    /** The protocol. */
    private String protocol = "https";

    /** The timeout millis. */
    private int timeoutMillis = 30000;

    /**
     * Gets the hostname.
     *
     * @return the hostname
     */
    public String getHostname() {
      return hostname;
    }

    /**
     * Gets the method.
     *
     * @return the method
     */
    public String getMethod() {
      return method;
    }

    /**
     * Gets the path.
     *
     * @return the path
     */
    public String getPath() {
      return path;
    }

    /**
     * Gets the port.
     *
     * @return the port
     */
    public int getPort() {
      return port;
    }

    /**
     * Gets the protocol.
     *
     * @return the protocol
     */
    public String getProtocol() {
      return protocol;
    }

    /**
     * Gets the timeout millis.
     *
     * @return the timeout millis
     */
    public int getTimeoutMillis() {
      return timeoutMillis;
    }

    /**
     * Sets the hostname.
     *
     * @param hostname the new hostname
     */
    public void setHostname(final String hostname) {
      this.hostname = hostname;
    }

    /**
     * Sets the method.
     *
     * @param method the new method
     */
    public void setMethod(final String method) {
      this.method = method;
    }

    /**
     * Sets the path.
     *
     * @param path the new path
     */
    public void setPath(final String path) {
      this.path = path;
    }

    /**
     * Sets the port.
     *
     * @param port the new port
     */
    public void setPort(final int port) {
      this.port = port;
    }

    /**
     * Sets the protocol.
     *
     * @param protocol the new protocol
     */
    public void setProtocol(final String protocol) {
      this.protocol = protocol;
    }

    /**
     * Sets the timeout millis.
     *
     * @param timeoutMillis the new timeout millis
     */
    public void setTimeoutMillis(final int timeoutMillis) {
      this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
  }

  /** The calls. */
  private Map<String, WebApiEndpointConfig> calls = new HashMap<>();

  /** The fingerprints CA. */
  private String[] fingerprintsCA = new String[0];

  /** The hostname. */
  private String hostname = "";

  /** The timeout millis. */
  private int timeoutMillis = 30000;

  /**
   * Instantiates a new web api config.
   */
  public WebApiConfig() {
  }

  /**
   * Gets the call.
   *
   * @param callName the call name
   * @return the call
   */
  public WebApiEndpointConfig getCall(String callName) {
    // An unknown call name is a configuration error and throws rather than returning null.
    WebApiEndpointConfig apiCall = calls.get(callName);

    if (apiCall == null) {
      throw new IllegalStateException(callName + " not configured");
    }

    return apiCall;
  }

  /**
   * Gets the calls.
   *
   * @return the calls
   */
  public Map<String, WebApiEndpointConfig> getCalls() {
    return calls;
  }

  /**
   * Gets the fingerprints CA.
   *
   * @return the fingerprints CA
   */
  public String[] getFingerprintsCA() {
    return fingerprintsCA;
  }

  /**
   * Gets the hostname.
   *
   * @param callName the call name
   * @return the hostname
   */
  public String getHostname(String callName) {
    WebApiEndpointConfig call = calls.get(callName);

    if (call != null) {
      String h = call.getHostname();

      // A call's hostname overrides the shared one only when it is non-null and non-empty.
      // Otherwise the shared hostname is returned, as it is for unknown calls.
      if (!((h == null) ? "" : h).isEmpty()) {
        return call.getHostname();
      }
    }

    return hostname;
  }

  /**
   * Gets the timeout millis.
   *
   * @param callName the call name
   * @return the timeout millis
   */
  public int getTimeoutMillis(String callName) {
    WebApiEndpointConfig call = calls.get(callName);
    // Only a positive per-call timeout overrides the shared one, so 0 or a negative value falls
    // back to it, 30000 ms by default.
    if (call != null && call.getTimeoutMillis() > 0) {
      return call.getTimeoutMillis();
    }
    return timeoutMillis;
  }

  /**
   * Sets the calls.
   *
   * @param calls the calls
   */
  public void setCalls(Map<String, WebApiEndpointConfig> calls) {
    // Copies the entries into the existing map, so later changes to the caller's map have no
    // effect. A null argument throws after the old entries are already cleared.
    this.calls.clear();
    this.calls.putAll(calls);
  }

  /**
   * Sets the fingerprints CA.
   *
   * @param fingerprintsCA the new fingerprints CA
   */
  public void setFingerprintsCA(final String[] fingerprintsCA) {
    this.fingerprintsCA = fingerprintsCA;
  }

  /**
   * Sets the hostname.
   *
   * @param hostname the new hostname
   */
  public void setHostname(final String hostname) {
    this.hostname = hostname;
  }

  /**
   * Sets the timeout millis.
   *
   * @param timeoutMillis the new timeout millis
   */
  public void setTimeoutMillis(final int timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }

  public int getTimeoutMillis() {
    return timeoutMillis;
  }

  public String getHostname() {
    return hostname;
  }

  @Override
  public void validate() throws IllegalArgumentException {

  }
}
