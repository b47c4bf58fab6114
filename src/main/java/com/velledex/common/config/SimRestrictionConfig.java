/*
 * Decides whether the service may run on the current SIM by checking the subscriber identity
 * against an allowed country code and network code, and the carrier name against a regular
 * expression. The public isAllowed runs the identity check first and the name check only if that
 * passes. The other fields hold retry timing and the text of the notification for a refused SIM,
 * and validate only checks that a notification with a body or category also has a title.
 */
package com.velledex.common.config;

import app.logging.LoggerProvider;
import app.util.StringUtils;

import java.util.regex.Pattern;

import org.slf4j.Logger;

public class SimRestrictionConfig
implements MoboConfigBase {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(SimRestrictionConfig.class.getSimpleName());
    public static final String DEFAULTMATCH_ALL_REGEX = ".*";
    /**
     * In the identity check, null means no constraint on that part of the identity.
     */
    private String allowedMCC = null;
    private String allowedMNC = null;
    private String allowedCarrierNameRegex = ".*";
    private boolean delayStartOnError = true;
    private long retryIntervalMillis = 10000L;
    private long maxRetryIntervalMillis = 300000L;
    private String userNotificationTitle = "SIM Restriction";
    private String userNotificationBody = "This service is not enabled for the current SIM.";
    private String userNotificationCategoryIdentifier = null;

    /**
     * Splits the identity into its first three characters as the country code and everything after
     * them as the network code, so "12345" gives "123" and "45". A null identity, or one shorter
     * than five characters, leaves both parts null, which fails any configured code. The network
     * code is compared only after the country code has passed.
     */
    private boolean isAllowed(String imsi) {
        boolean allowed = true;
        if (this.allowedMCC != null || this.allowedMNC != null) {
            String mccToCheck = null;
            String mncToCheck = null;
            if (imsi != null && imsi.length() >= 5) {
                mccToCheck = imsi.substring(0, 3);
                mncToCheck = imsi.substring(3);
            }
            if (this.allowedMCC != null && !this.allowedMCC.equals(mccToCheck)) {
                allowed = false;
            }
            if (allowed && this.allowedMNC != null && !this.allowedMNC.equals(mncToCheck)) {
                allowed = false;
            }
        }
        return allowed;
    }

    /**
     * A null or empty regex allows every name. Otherwise a null or empty carrier name is refused,
     * even under the default ".*", and any other name must match the whole pattern. The pattern is
     * compiled on each call, so an invalid regex throws PatternSyntaxException here.
     */
    private boolean isCarrierNameAllowed(String carrierName) {
        boolean allowed = true;
        if (this.allowedCarrierNameRegex != null && !this.allowedCarrierNameRegex.isEmpty()) {
            allowed = false;
            if (carrierName != null && !carrierName.isEmpty()) {
                Pattern pattern = Pattern.compile(this.allowedCarrierNameRegex);
                allowed = pattern.matcher(carrierName).matches();
            }
        }
        return allowed;
    }

    public String getAllowedCarrierNameRegex() {
        return this.allowedCarrierNameRegex;
    }

    public String getAllowedMCC() {
        return this.allowedMCC;
    }

    public String getAllowedMNC() {
        return this.allowedMNC;
    }

    public long getMaxRetryIntervalMillis() {
        return this.maxRetryIntervalMillis;
    }

    public long getRetryIntervalMillis() {
        return this.retryIntervalMillis;
    }

    public String getUserNotificationBody() {
        return this.userNotificationBody;
    }

    public String getUserNotificationCategoryIdentifier() {
        return this.userNotificationCategoryIdentifier;
    }

    public String getUserNotificationTitle() {
        return this.userNotificationTitle;
    }

    /**
     * Reports a restriction when either code is non-empty, or when the regex is non-empty and
     * differs from the match-all default; && binds tighter than ||, so the two regex tests form
     * one term.
     */
    public boolean hasRestriction() {
        return !StringUtils.isNullOrEmpty(this.allowedMCC) || !StringUtils.isNullOrEmpty(this.allowedMNC) || !StringUtils.isNullOrEmpty(this.allowedCarrierNameRegex) && !".*".equals(this.allowedCarrierNameRegex);
    }

    public boolean isAllowed(String imsi, String carrierName) {
        boolean allowed = this.isAllowed(imsi);
        allowed = allowed && this.isCarrierNameAllowed(carrierName);
        return allowed;
    }

    public boolean isDelayStartOnError() {
        return this.delayStartOnError;
    }

    public void setAllowedCarrierNameRegex(String allowedCarrierNameRegex) {
        this.allowedCarrierNameRegex = allowedCarrierNameRegex;
    }

    public void setAllowedMCC(String allowedMCC) {
        this.allowedMCC = allowedMCC;
    }

    public void setAllowedMNC(String allowedMNC) {
        this.allowedMNC = allowedMNC;
    }

    public void setDelayStartOnError(boolean delayStartOnError) {
        this.delayStartOnError = delayStartOnError;
    }

    public void setMaxRetryIntervalMillis(long maxRetryIntervalMillis) {
        this.maxRetryIntervalMillis = maxRetryIntervalMillis;
    }

    public void setRetryIntervalMillis(long retryIntervalMillis) {
        this.retryIntervalMillis = retryIntervalMillis;
    }

    public void setUserNotificationBody(String userNotificationBody) {
        this.userNotificationBody = userNotificationBody;
    }

    public void setUserNotificationCategoryIdentifier(String userNotificationCategoryIdentifier) {
        this.userNotificationCategoryIdentifier = userNotificationCategoryIdentifier;
    }

    public void setUserNotificationTitle(String userNotificationTitle) {
        this.userNotificationTitle = userNotificationTitle;
    }

    /**
     * Throws only when a body or category identifier is set and the title is null; because the
     * title has a default, this happens only if the title has been set to null.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        if ((this.userNotificationBody != null || this.userNotificationCategoryIdentifier != null) && this.userNotificationTitle == null) {
            throw new IllegalArgumentException("Missing title for notification");
        }
    }
}
