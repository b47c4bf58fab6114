package com.velledex.common.config;

import app.cache.error.LoadException;
import app.cache.error.WrappedException;

/**
 * This class represents an application identifier used in the config files.
 * It contains configuration data necessary for capturing an application ID
 */
public class AppConfigId implements MoboConfigBase {
  private static final long serialVersionUID = 8195549765508803813L;

  public enum AppIdMode {
    DOMAIN("domain"),
    HEADER("header");

    private final String _name;
    private AppIdMode(String name) {
      _name = name;
    }

    /**
     * Gets the {@link AppIdMode} represented by the provided string.
     * This method performs a case-insensitive match
     */
    public static AppIdMode getMode(String modeStr) throws WrappedException {
      for (AppIdMode mode : AppIdMode.values()) {
        if (mode.matches(modeStr)) {
          return mode;
        }
      }
      // Reached for null or unknown input, since no mode name matches null.
      throw new WrappedException("Invalid app ID mode: " + modeStr);
    }

    /**
     * Gets the string name of this mode
     */
    public String getName() {
      return _name;
    }

    /**
     * Tests if the provided string matches this mode's name.
     * This is a case-insensitive comparison
     */
    public boolean matches(String modeStr) {
      // equalsIgnoreCase returns false for null, so a null mode never matches.
      return _name.equalsIgnoreCase(modeStr);
    }
  }

  /**
   * List of paths of base objects.
   */
  private String[] baseObjs = {
    "favicon.ico"
  };

  // Domain used as base URL.
  private String domain;

  // Application identifier mode.
  private String mode;

  private RequestMatcherConfig[] responses;

  /** Whether connectivity tests are enabled for this app. */
  private boolean connTestEnabled = true;

  public String [] getBaseObjs() {
    return baseObjs;
  }

  public String getDomain() {
    return domain;
  }

  public String getMode() throws WrappedException {
    if (null == mode) {
      throw new WrappedException("No mode specified");
    }
    return mode;
  }

  public RequestMatcherConfig[] getResponses() {
    return responses;
  }

  public boolean hasResponses() {
    return (null != responses);
  }

  public boolean isConnTestEnabled() {
    return connTestEnabled;
  }

  public void setBaseObjs(String[] baseObjs) {
    // A null list becomes an empty array, so callers never need to null-check the base objects.
    if (null == baseObjs) {
      this.baseObjs = new String[0];
    }
    else {
      this.baseObjs = baseObjs;
    }
  }

  public void setConnTestEnabled(boolean enabled) {
    this.connTestEnabled = enabled;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Rejects unsupported modes at load time, so a stored mode always names an AppIdMode, compared
   * without regard to case.
   */
  public void setMode(String mode) throws LoadException {
    if (!validateMode(mode)) {
      throw new LoadException("Unsupported mode: " + mode);
    }
    this.mode = mode;
  }

  public void setResponses(RequestMatcherConfig[] responses) {
    this.responses = responses;
  }

  public boolean validateMode(String mode) {
    for (AppIdMode m : AppIdMode.values()) {
      if (m.matches(mode)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // A mode is optional here; only a set value must be supported, although getMode throws when it
    // is unset.
    if (null != mode) {
      if (!validateMode(mode)) {
        throw new IllegalArgumentException("Unsupported mode: "+mode);
      }
    }
  }

}
