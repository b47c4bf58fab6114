/*
 * Enumerates the request header tokens an agent message may carry, each mapped to its wire token
 * string. Per-constant parseValue overrides turn raw strings into Integer or Boolean where needed;
 * all other constants pass the string through. The static block builds TOKEN_MAP from token to
 * constant for lookup by token, and refuses to load the enum if two constants share a token.
 */
package com.velledex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Header tokens recognized in agent requests; each header can parse its raw string value.
 */
public enum AgentRequestHeader {
    AGENT_GUID("agentGuid"),
    IP_ADDRESS("ipAddress"),
    OWNER_GUID("ownerGuid"),
    HOST_NAME("hostName"),
    FORCE_UPDATE("forceUpdate"),
    AGENT_BUILD("agentBuild"),
    AGENT_VERSION("agentVersion") {
        @Override
        public Object parseValue(String value) {
            // An empty string maps to 0, e.g. "" gives 0 and "12" gives 12; non-numeric text
            // throws NumberFormatException and null throws NullPointerException.
            return value.equals("") ? 0 : Integer.parseInt(value);
        }
    },    
    AGENT_LICENSE_INFO("agentLicenseInfo"),
    CONTENT_LENGTH("contentLength") {
        @Override
        public Object parseValue(String value) {
            // Unlike AGENT_VERSION, an empty string gets no default: Integer.valueOf throws
            // NumberFormatException for it.
            return Integer.valueOf(value);
        }
    },    
    CONTENT_TYPE("contentType"),
    SERVER_PROPERTY_HASH("serverPropertyHash"),
    UPDATED("updated"),
    PHONE_NUMBER("phoneNumber"), 
    DEVICE_GUID("deviceGuid"),
    CONNECTION_TYPE("connectionType"),
    AUTO_DISABLED("autoDisabled"),
    PRODUCT_CATEGORY("productCategory"),
    SPRINT_NAI("sprintNai"),
    PRODUCT_ID("productId"),
    LICENSE_ID("licenseId"),
    LICENSE_EXPIRATION_DATE("licenseExpirationDate"),
    VERIFICATION_TOKEN("verificationToken"),
    BLACKLIST_VERSION("blacklistVersion"),
    MSISDN("msisdn"),
    BOKU_KEY("bokuKey"), 
    AGENT_OID("agentOid"),
    BILLING_SUBSCRIBER_ID("billingSubscriberId"),
    BILLING_SUBSCRIBER_BILLING_METHOD("billingSubscriberBillingMethod"),
    SUPPORTED_BILLING_METHODS("supportedBillingMethods"),
    SPRINT_CLIENT_ID("sprintClientId"),
    SPRINT_CLIENT_SECRET("sprintClientSecret"),
    FCM_TOKEN("fcmToken"),
    RESULT_CODE("resultCode"),
    SYSTEM_CODE("systemCode"),
    RESULT_MESSAGE("resultMessage"),
    PACKAGE_NAME("packageName"),
    PRODUCT_BRAND("productBrand"),
    PARTNER("partner"),
    CONTENT_FORMAT("contentFormat"),
    PURCHASE_DATE("purchaseDate"),
    BLACKLIST_CATEGORIES("blacklistCategories"),
    DELETE_ACTIVE_LICENSES_BY_TOKEN("deleteByToken"),
    INCLUDE_INVISIBLE_LICENSE("includeInvisibleLicenses"),
    IS_ENABLED("isEnabled") {
        @Override
        public Object parseValue(String value) {
            Boolean returnVal = Boolean.FALSE;
            // Only a case-insensitive "true" gives TRUE; "yes", "1" or "" give FALSE, and null
            // throws NullPointerException.
            if ( (!value.isEmpty()) && value.equalsIgnoreCase("true")) {
                returnVal = Boolean.TRUE;
            }
            return returnVal;
        }
    },
    OPTIMIZATION_LEVEL("optimizationLevel"),
    WIFI_PRIVACY("wifiPrivacy"),
    PROTECT_SECURE_WIFIS("protectSecureWifis"),
    SAFE_WEB_ENABLED("safeWebEnabled"),
    SAFE_WEB_LEVEL("safeWebLevel"),
    WIFI_BONDING_ENABLED("wifiBondingEnabled"),
    NUMBER_OF_AGENTS_TO_RETURN("numberOfAgentsToReturn"),
    FCM_DRY_RUN("fcmDryRun"),
    FCM_TOKEN_STATE("fcmTokenState"),
    DCP_ROLLOVER_REALM("dcpRolloverRealm"),
    REPORT_ONLY("reportOnly"),
    ADMIN_NOTES("adminNotes"),
    INCLUDE_RUNNING_TASKS ("includeRunningTasks"),
    ;
    
    private final String token;
    
    private AgentRequestHeader(String token) {
        this.token = token;
    }
    
    public String getToken() { return (this.token); }

    /**
     * Default for constants without an override: returns the raw string unchanged.
     */
    public Object parseValue(String value) {
        return value ;
    }

    /**
     * Assigned in the static block, which runs after all constants are created, so values() is
     * complete there.
     */
    public static final Map<String, AgentRequestHeader> TOKEN_MAP;

    static {
        Map<String, AgentRequestHeader> tokenMap = new HashMap<>();

        for (AgentRequestHeader p : AgentRequestHeader.values()) {
            // put returns the previous mapping, so a non-null result means another constant
            // already uses this token; throwing here fails class initialization and makes the enum
            // unusable.
            if (tokenMap.put(p.getToken(), p) != null) {
                throw new IllegalArgumentException("Duplicate token value: " + p.getToken());
            }
        }

        // Wrapped as unmodifiable so callers cannot add or remove tokens.
        TOKEN_MAP = Collections.unmodifiableMap(tokenMap);
    }
}
