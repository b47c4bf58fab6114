/*
 * Plain bean for an agent configuration: a config template, scout flags, site-config flags, two
 * reading-list interval choices and a list of server accounts. Every field is a nullable
 * reference, and the setters do not check their input, so null means not provided. Callers must
 * therefore check the Boolean getters for null before unboxing them. The getters return the stored
 * references, including the accounts list.
 */
package com.velledex.agent.messaging.model;

import java.util.List;

public class ConfigurationSettings {
    private AgentConfigTemplate configTemplate;
    /**
     * Boolean wrappers rather than primitives let a flag stay unset (null), which is different
     * from an explicit false.
     */
    private Boolean isScout;
    private Boolean isGroupScoutEnabled;
    private Boolean siteConfigAllowUserSites;
    private Boolean siteConfigDeleteDisallowedUserSites;
    /**
     * The interval choices are kept as free text; nothing here checks them against a fixed set.
     */
    private String readingListFollowedIntervalChoice;
    private String readingListPinnedIntervalChoice;
    /**
     * The list is kept by reference, since setServerAccounts does not copy it, so later changes to
     * the caller's list show up here.
     */
    private List<Account> serverAccounts;

    public AgentConfigTemplate getConfigTemplate() {
        return configTemplate;
    }

    public Boolean getIsGroupScoutEnabled() {
        return isGroupScoutEnabled;
    }

    public Boolean getIsScout() {
        return isScout;
    }

    public String getReadingListFollowedIntervalChoice() {
        return readingListFollowedIntervalChoice;
    }

    public String getReadingListPinnedIntervalChoice() {
        return readingListPinnedIntervalChoice;
    }

    public List<Account> getServerAccounts() {
        return serverAccounts;
    }

    public Boolean getSiteConfigAllowUserSites() {
        return siteConfigAllowUserSites;
    }

    public Boolean getSiteConfigDeleteDisallowedUserSites() {
        return siteConfigDeleteDisallowedUserSites;
    }

    public void setConfigTemplate(AgentConfigTemplate configTemplate) {
        this.configTemplate = configTemplate;
    }

    public void setIsGroupScoutEnabled(Boolean isGroupScoutEnabled) {
        this.isGroupScoutEnabled = isGroupScoutEnabled;
    }

    public void setIsScout(Boolean isScout) {
        this.isScout = isScout;
    }

    public void setReadingListFollowedIntervalChoice(String readingListFollowedIntervalChoice) {
        this.readingListFollowedIntervalChoice = readingListFollowedIntervalChoice;
    }

    public void setReadingListPinnedIntervalChoice(String readingListPinnedIntervalChoice) {
        this.readingListPinnedIntervalChoice = readingListPinnedIntervalChoice;
    }

    public void setServerAccounts(List<Account> serverAccounts) {
        this.serverAccounts = serverAccounts;
    }

    public void setSiteConfigAllowUserSites(Boolean siteConfigAllowUserSites) {
        this.siteConfigAllowUserSites = siteConfigAllowUserSites;
    }

    public void setSiteConfigDeleteDisallowedUserSites(Boolean siteConfigDeleteDisallowedUserSites) {
        this.siteConfigDeleteDisallowedUserSites = siteConfigDeleteDisallowedUserSites;
    }

    @Override
    public String toString() {
        // The two reading-list choices and serverAccounts are left out of this output.
        return "ConfigurationSettings[configTemplate=" + configTemplate + ", isScout=" + isScout
                + ", isGroupScoutEnabled=" + isGroupScoutEnabled + ", siteConfigAllowUserSites="
                + siteConfigAllowUserSites + ", siteConfigDeleteDisallowedUserSites="
                + siteConfigDeleteDisallowedUserSites + "]";
    }
    
    
}
