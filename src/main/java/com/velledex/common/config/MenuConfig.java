/*
 * Holds menu options: an action mode, flags for hiding entries, and title override keys. The title
 * fields keep lookup keys that default to the names of LocalizedTextConfig.CustomizableStrings
 * constants. Their getters return the text LocalizedTextConfig.get finds for those keys, so a
 * setter takes a key while the matching getter gives text. validate limits action to the three
 * MENU_ACTION constants.
 */
package com.velledex.common.config;

public class MenuConfig implements MoboConfigBase {
    public static final String MENU_ACTION_HELP_ONLY = "helpOnly";
    public static final String MENU_ACTION_PR_ONLY = "prOnly";
    public static final String MENU_ACTION_STANDARD = "standard";
    /**
     * Defaults to the standard action, so a config that never sets action passes validate.
     */
    private String action = MENU_ACTION_STANDARD;
    private boolean hideReportProblem = false;
    private boolean hideContact = false;
    private boolean hideSupport = false;
    private String supportTitleOverride = LocalizedTextConfig.CustomizableStrings.supportTitleOverride.name();
    private String faqTitleOverride = LocalizedTextConfig.CustomizableStrings.faqTitle.name();
    private boolean supportSendSilentPr = false;
    private boolean hideWebsite = false;
    private String websiteTitleOverride = LocalizedTextConfig.CustomizableStrings.websiteTitleOverride.name();

    public String getAction() {
        return this.action;
    }

    /**
     * Calls LocalizedTextConfig.get on every read rather than keeping the resolved text.
     */
    public String getFaqTitleOverride() {
        return LocalizedTextConfig.get(this.faqTitleOverride);
    }

    public String getSupportTitleOverride() {
        return LocalizedTextConfig.get(this.supportTitleOverride);
    }

    public String getWebsiteTitleOverride() {
        return LocalizedTextConfig.get(this.websiteTitleOverride);
    }

    /**
     * With the standard action, both isHelpOnly and isSendPROnly are false.
     */
    public boolean isHelpOnly() {
        return MENU_ACTION_HELP_ONLY.equals(this.action);
    }

    public boolean isHideContact() {
        return this.hideContact;
    }

    public boolean isHideReportProblem() {
        return this.hideReportProblem;
    }

    public boolean isHideSupport() {
        return this.hideSupport;
    }

    public boolean isHideWebsite() {
        return this.hideWebsite;
    }

    public boolean isSendPROnly() {
        return MENU_ACTION_PR_ONLY.equals(this.action);
    }

    public boolean isSupportSendSilentPr() {
        return this.supportSendSilentPr;
    }

    /**
     * Stores any string; an unknown action is caught only when validate runs.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public void setFaqTitleOverride(String faqTitleOverride) {
        this.faqTitleOverride = faqTitleOverride;
    }

    public void setHideContact(boolean hideContact) {
        this.hideContact = hideContact;
    }

    public void setHideReportProblem(boolean hideReportProblem) {
        this.hideReportProblem = hideReportProblem;
    }

    public void setHideSupport(boolean hideSupport) {
        this.hideSupport = hideSupport;
    }

    public void setHideWebsite(boolean hideWebsite) {
        this.hideWebsite = hideWebsite;
    }

    public void setSupportSendSilentPr(boolean supportSendSilentPr) {
        this.supportSendSilentPr = supportSendSilentPr;
    }

    public void setSupportTitleOverride(String supportTitleOverride) {
        this.supportTitleOverride = supportTitleOverride;
    }

    public void setWebsiteTitleOverride(String websiteTitleOverride) {
        this.websiteTitleOverride = websiteTitleOverride;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // The comparison is case-sensitive and a null action fails it, so "prOnly" passes while
        // "PROnly" or null throws.
        if (!MENU_ACTION_STANDARD.equals(this.action) && !MENU_ACTION_PR_ONLY.equals(this.action) && !MENU_ACTION_HELP_ONLY.equals(this.action)) {
            throw new IllegalArgumentException("action is not valid: " + this.action);
        }
    }
}
