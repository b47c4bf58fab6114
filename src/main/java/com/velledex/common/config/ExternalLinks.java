/*
 * Holds the set of external link addresses. Five of them have built-in defaults, while the online
 * documentation and app store links start as null. validate() parses six of the links as
 * java.net.URL and turns the first malformed one into an IllegalArgumentException.
 */
package com.velledex.common.config;

import app.util.FormatHelper;

import java.net.MalformedURLException;
import java.net.URL;

public class ExternalLinks implements MoboConfigBase {
    private String onlineDocumentation;
    private String website = "https://www.appvendor.example";
    private String requestMoreInfo = "https://www.appvendor.example/support";
    private String faqs = "https://www.appvendor.example/faqs/";
    private String privacyPolicy = "https://www.appvendor.example/app-privacy-policy/";
    private String termsAndConditions = "https://www.appvendor.example/app-terms-service";
    /**
     * No default, and validate() does not check this link.
     */
    private String appStore;

    public String getAppStore() {
        return this.appStore;
    }

    public String getFaqs() {
        return this.faqs;
    }

    public String getOnlineDocumentation() {
        return this.onlineDocumentation;
    }

    public String getPrivacyPolicy() {
        return this.privacyPolicy;
    }

    public String getRequestMoreInfo() {
        return this.requestMoreInfo;
    }

    public String getTermsAndConditions() {
        return this.termsAndConditions;
    }

    public String getWebsite() {
        return this.website;
    }

    public void setAppStore(final String appStore) {
        this.appStore = appStore;
    }

    public void setFaqs(final String faqs) {
        this.faqs = faqs;
    }

    public void setOnlineDocumentation(final String onlineDocumentation) {
        this.onlineDocumentation = onlineDocumentation;
    }

    public void setPrivacyPolicy(final String privacy) {
        this.privacyPolicy = privacy;
    }

    public void setRequestMoreInfo(final String requestMoreInfo) {
        this.requestMoreInfo = requestMoreInfo;
    }

    public void setTermsAndConditions(final String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public void setWebsite(final String website) {
        this.website = website;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Checks run in the listed order and stop at the first URL that fails to parse.
        try {
            new URL(this.website);
            new URL(this.requestMoreInfo);
            new URL(this.faqs);
            new URL(this.privacyPolicy);
            new URL(this.termsAndConditions);
            new URL(this.onlineDocumentation);
        }
        catch (final MalformedURLException e) {
            // The MalformedURLException is kept as the cause, so the failing address and the
            // reason stay available to the caller.
            throw new IllegalArgumentException(FormatHelper.startBuilder(
                    "website must be a valid URL: ").append(this.website)
                    .toString(), e);
        }

    }

}
