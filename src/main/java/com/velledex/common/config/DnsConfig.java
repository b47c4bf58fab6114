/*
 * Holds the DNS settings: an enabled flag and two insertion-ordered maps of named
 * DnsProtocolConfig entries, one for the explicit method and one for the custom method. getMethod
 * picks the active map, using the stored method or, when none is stored, whichever single map is
 * non-empty. getEnabledConfigs and every lookup, name, value and position method read through that
 * choice. validate checks the method name, the enabled/available pairing, and that a method is set
 * when both maps are filled, then validates every entry.
 */
package com.velledex.common.config;

import app.prefs.TextUtils2;
import app.prefs.Diagnostics;
import app.cache.error.WrappedException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DnsConfig implements MoboConfigBase {

  // Possible values for {@link #method}
  public static enum DnsMethods {

    /**
     * Each constant carries a lowercase name for case-insensitive matching; setMethod stores the
     * constant's name() instead, so "Custom" becomes "CUSTOM".
     */
    EXPLICIT("explicit"), CUSTOM("custom");

    private final String _name;

    private DnsMethods(String name) {
      _name = name;
    }

    /**
     * Returns the first constant in declaration order whose name matches ignoring case; null or an
     * unknown string matches none and throws.
     */
    public static DnsMethods getMethod(String method) {
      for (DnsMethods m : values()) {
        if (m.matches(method)) {
          return m;
        }
      }

      throw new IllegalArgumentException("Unknown DNS method: " + method);
    }

    public boolean matches(String s) {
      return _name.equalsIgnoreCase(s);
    }
  }

  private boolean enabled = false;
  @Deprecated
  private boolean available = true;
  private String method = ""; // Default method, if multiple configs
  private String defaultEntry = "0"; // Entry used as default
  /**
   * Insertion order gives the positions used by getEnabledConfigId and by the name and value
   * arrays.
   */
  private Map<String, DnsProtocolConfig> explicit = new LinkedHashMap<String, DnsProtocolConfig>();
  private Map<String, DnsProtocolConfig> custom = new LinkedHashMap<String, DnsProtocolConfig>();

  public DnsProtocolConfig.BlockDetectionConfig getBlockConfigOrNull(String protName) {
    if (getEnabledConfigs().get(protName) != null) {
      return getEnabledConfigs().get(protName).getBlockDetection();
    }
    return null;
  }

  /** Returns the {@link DnsProtocolConfig} members for the given method. */
  public Map<String, DnsProtocolConfig> getConfigsForMethod(String method) {
    // Compares against the uppercase constant name ignoring case, so "explicit" and "EXPLICIT"
    // both select this map; an empty method falls through to the empty map.
    if (method.equalsIgnoreCase(DnsMethods.EXPLICIT.name())) {
      return explicit;
    }
    if (method.equalsIgnoreCase(DnsMethods.CUSTOM.name())) {
      return custom;
    }

    return Collections.emptyMap();
  }

  public Map<String, DnsProtocolConfig> getCustom() {
    return custom;
  }

  /**
   * Scans the keys so that the id matches ignoring case: "Prod" finds the key "prod". No match
   * throws.
   */
  public DnsProtocolConfig getCustom(String id) throws WrappedException {
    for (String key : custom.keySet()) {
      if(key.equalsIgnoreCase(id)) {
        return custom.get(key);
      }
    }
    throw new WrappedException("No config for " + id);
  }

  public String getDefaultEntry() {
    return defaultEntry;
  }

  public DnsProtocolConfig getEnabledConfig(String configId) throws WrappedException {
    DnsProtocolConfig conf = getEnabledConfigs().get(configId);
    if (conf == null) {
      throw new WrappedException("No enabled DNS configs");
    }
    return conf;
  }

  /** Returns the position of the config among the enabled configs. */
  public int getEnabledConfigId(String configId) throws WrappedException {
    // Counts entries in map order until it reaches this same instance, so the third enabled entry
    // gives 2; an unknown id has already thrown in getEnabledConfig.
    DnsProtocolConfig conf = getEnabledConfig(configId);
    int result = 0;
    for (DnsProtocolConfig entry : getEnabledConfigs().values()) {
      if (conf == entry) {
        return result;
      }
      result++;
    }
    return 0;
  }

  public Map<String, DnsProtocolConfig> getEnabledConfigs() {
    return getConfigsForMethod(getMethod());
  }

  public String[] getEnabledConfigsNames() {
    return getEnabledConfigs().keySet().toArray(new String[0]);
  }
  
  public DnsProtocolConfig[] getEnabledConfigsValues() {
    return getEnabledConfigs().values().toArray(new DnsProtocolConfig[0]);
  }

  public Map<String, DnsProtocolConfig> getExplicit() {
    return explicit;
  }

  public String getMethod() {
    // default to method if there's only one config.
    if (method.length() == 0) {
      if (explicit.size() > 0) {
        // validate rejects both maps being filled with no method; here that case is only asserted.
        // If both maps are empty, the empty method string is returned and getEnabledConfigs yields
        // an empty map.
        Diagnostics.assertTrue(custom.size() == 0);
        return DnsMethods.EXPLICIT.name();
      }

      if (custom.size() > 0) {
        Diagnostics.assertTrue(explicit.size() == 0);
        return DnsMethods.CUSTOM.name();
      }
    }

    return method;
  }

  public boolean isAvailable() {
    return (!getEnabledConfigs().isEmpty() && available);
  }

  public boolean isEnabled() {
    // Enabled implies available, meaning at least one enabled config and the available flag set.
    Diagnostics.assertTrue(isAvailable() || !enabled);
    return enabled;
  }

  public void setCustom(Map<String, DnsProtocolConfig> custom) {
    this.custom.clear();
    // putAll copies the entries into the existing LinkedHashMap, so later changes to the argument
    // map do not reach this object.
    this.custom.putAll(custom);
  }

  public void setDefaultEntry(String defaultEntry) {
    this.defaultEntry = defaultEntry;
  }

  public void setEnabled(boolean enable) {
    this.enabled = enable;
  }

  public void setExplicit(Map<String, DnsProtocolConfig> explicit) {
    this.explicit.clear();
    this.explicit.putAll(explicit);
  }

  public void setMethod(String method) {
    // Normalises to the constant name; an unknown method throws before the field changes.
    this.method = DnsMethods.getMethod(method).name();
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // Only a non-empty method is checked, since an empty one means getMethod chooses it
    // automatically.
    if (TextUtils2.isNotEmptyString(method)) {
      DnsMethods.getMethod(method);
    }
    if (enabled && !available) {
      throw new IllegalStateException("DnsConfig cannot be enabled and not available");
    }

    if (explicit.size() > 0 && custom.size() > 0 && this.method.length() == 0) {
      throw new IllegalStateException("Multiple methods configured, must specify default method");
    }

    for (DnsProtocolConfig protConf : explicit.values()) {
      protConf.validate();
    }
    for (DnsProtocolConfig protConf : custom.values()) {
      protConf.validate();
    }
  }
}
