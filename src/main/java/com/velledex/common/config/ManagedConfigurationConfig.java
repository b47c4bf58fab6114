/*
 * Looks up managed-configuration values used for activation and falls back to built-in defaults
 * when a value is absent. The static helpers fetch the config from MoboConfigInstance on each
 * call, so they act on whatever the global instance holds at that moment. getManagedConfigValue
 * takes its config as a parameter, yet its default lookup still uses the global one. A value is
 * read from a PreferenceReader under a configurable key; if none comes back, getConfigDefaultKey
 * maps that key to a fixed name that indexes activationDefaults.
 */
package com.velledex.common.config;

import app.util.StringUtils;
import app.cache.manager.ProxyControlBase;
import app.prefs.Diagnostics;
import f.g.setup.InputField;
import app.cache.usage.PreferenceReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ManagedConfigurationConfig implements MoboConfigBase {
    private static final String USER_TOGGLE_DEFAULT_KEY = "userToggle";
    public static final String USER_TOGGLE_ENABLE = "enable";
    private boolean enabled = true;
    /**
     * Preference keys that setters may rename; getConfigDefaultKey maps the first-name, last-name
     * and toggle keys back to fixed default names.
     */
    private String activationKey = "entitlementCode";
    private String firstNameKey = "firstName";
    private String lastNameKey = "lastName";
    private String userToggleKey = USER_TOGGLE_DEFAULT_KEY;
    private String excludedVpnAppsEnabledKey = "excludedVpnApps";
    /**
     * Fallbacks keyed by those fixed names, so an absent user toggle resolves to "enable".
     */
    private Map<String, String> activationDefaults = new HashMap<String, String>() {
        {
            put("firstName", "managedFirstName");
            put("lastName", "managedLastName");
            put(USER_TOGGLE_DEFAULT_KEY, USER_TOGGLE_ENABLE);
        }
    };
    private Set<String> requiredActivationValues = new HashSet<String>() {
        {
            add("activationLink");
        }
    };

    /**
     * Returns false when disabled. Otherwise it returns true only if every required name maps to a
     * field whose value isNullOrEmpty does not flag. With the default set, a missing or blank
     * "activationLink" field gives false, and an empty set gives true.
     */
    public static boolean canDoManagedConfigActivation(Map<String, InputField> fields) {
        ManagedConfigurationConfig managedConfig = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
        if (managedConfig.isEnabled()) {
            for (String requiredValue : managedConfig.getRequiredActivationValues()) {
                InputField inputField = fields.get(requiredValue);
                if (inputField == null || StringUtils.isNullOrEmpty(inputField.getValue())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks first name, then last name, then user toggle, so if two keys are set equal the
     * earlier one wins. An unmatched key is reported through assertWithMessage and, if that call
     * returns, gives null. A null key throws, because equals is called on it.
     */
    public static String getConfigDefaultKey(ManagedConfigurationConfig config, String managedConfigValueKey) {
        if (managedConfigValueKey.equals(config.getFirstNameKey())) {
            return "firstName";
        }
        if (managedConfigValueKey.equals(config.getLastNameKey())) {
            return "lastName";
        }
        if (managedConfigValueKey.equals(config.getUserToggleKey())) {
            return USER_TOGGLE_DEFAULT_KEY;
        }
        Diagnostics.assertWithMessage(false, "Unknown managedConfigKey=" + managedConfigValueKey);
        return null;
    }

    /**
     * Null when the global config is disabled, when the key is empty, and for names absent from
     * activationDefaults.
     */
    public static String getManagedConfigActivationDefault(String managedConfigDefaultKey) {
        ManagedConfigurationConfig managedConfig = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
        if (managedConfig.isEnabled() && !StringUtils.isNullOrEmpty(managedConfigDefaultKey)) {
            return managedConfig.getActivationDefaults().get(managedConfigDefaultKey);
        }
        return null;
    }

    public static String getManagedConfigActivationInput(PreferenceReader reader) {
        ManagedConfigurationConfig managedConfig = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
        if (managedConfig.isEnabled() && !StringUtils.isNullOrEmpty(managedConfig.getActivationKey())) {
            return reader.getString(managedConfig.getActivationKey(), null);
        }
        return null;
    }

    /**
     * Example with the default keys: "lastName" with nothing stored maps to the default name
     * "lastName", which gives "managedLastName" to resolveValue. When the passed config is
     * disabled the reader is skipped, but the default lookup still runs against the global config.
     */
    public static String getManagedConfigValue(PreferenceReader reader, ManagedConfigurationConfig managedConfig, String managedValueKey, ProxyControlBase proxyControl) {
        String managedValue = null;
        if (managedConfig.isEnabled() && !StringUtils.isNullOrEmpty(managedValueKey)) {
            managedValue = reader.getString(managedValueKey, null);
        }
        if (StringUtils.isNullOrEmpty(managedValue)) {
            managedValue = getManagedConfigActivationDefault(getConfigDefaultKey(managedConfig, managedValueKey));
        }
        return proxyControl.resolveValue(managedValue);
    }

    public static boolean isEnabledAndHasActivationValue(PreferenceReader reader) {
        if (MoboConfigInstance.get().getGlobal().getManagedConfiguration().isEnabled()) {
            return !StringUtils.isNullOrEmpty(getManagedConfigActivationInput(reader));
        }
        return false;
    }

    /**
     * True exactly when getManagedConfigActivationInput would consult the reader.
     */
    public static boolean isExpectingManagedConfigActivationInput() {
        ManagedConfigurationConfig managedConfig = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
        return managedConfig.isEnabled() && !StringUtils.isNullOrEmpty(managedConfig.getActivationKey());
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }

    /**
     * Returns the stored map itself, as getRequiredActivationValues does with the set, so changes
     * made by callers alter this config.
     */
    public Map<String, String> getActivationDefaults() {
        return this.activationDefaults;
    }

    public String getActivationKey() {
        return this.activationKey;
    }

    public String getExcludedVpnAppsEnabledKey() {
        return this.excludedVpnAppsEnabledKey;
    }

    public String getFirstNameKey() {
        return this.firstNameKey;
    }

    public String getLastNameKey() {
        return this.lastNameKey;
    }

    public Set<String> getRequiredActivationValues() {
        return this.requiredActivationValues;
    }

    public String getUserToggleKey() {
        return this.userToggleKey;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setActivationDefaults(Map<String, String> activationDefaults) {
        this.activationDefaults = activationDefaults;
    }

    public void setActivationKey(String activationKey) {
        this.activationKey = activationKey;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExcludedVpnAppsEnabledKey(String excludedVpnAppsEnabledKey) {
        this.excludedVpnAppsEnabledKey = excludedVpnAppsEnabledKey;
    }

    public void setFirstNameKey(String firstNameKey) {
        this.firstNameKey = firstNameKey;
    }

    public void setLastNameKey(String lastNameKey) {
        this.lastNameKey = lastNameKey;
    }

    public void setRequiredActivationValues(Set<String> requiredActivationValues) {
        this.requiredActivationValues = requiredActivationValues;
    }

    public void setUserToggleKey(String userToggleKey) {
        this.userToggleKey = userToggleKey;
    }
}
