/*
 * Holds two sets of SSID strings, a whitelist and a blacklist, which start as empty HashSets. The
 * getters return the stored set objects themselves, so callers that add to them change this config
 * directly, and validate accepts any state.
 */
package com.velledex.common.config;

import java.util.HashSet;
import java.util.Set;

/**
 * Configuration of the SSIDs that automatically should or shouldn't be secured. 
 */
public class SSIDSettingsConfig implements MoboConfigBase {
    private Set<String> autoSecureWhitelist = new HashSet<String>();
    private Set<String> autoSecureBlacklist = new HashSet<String>();
    
    public Set<String> getAutoSecureBlacklist() {
        return autoSecureBlacklist;
    }
    
    public Set<String> getAutoSecureWhitelist() {
        return autoSecureWhitelist;
    }
    
    public void setAutoSecureBlacklist(Set<String> autoSecureBlacklist) {
        this.autoSecureBlacklist = autoSecureBlacklist;
    }
    
    public void setAutoSecureWhitelist(Set<String> autoSecureWhitelist) {
        this.autoSecureWhitelist = autoSecureWhitelist;
    }
    
    @Override
    public void validate() throws IllegalArgumentException {
    }
}
