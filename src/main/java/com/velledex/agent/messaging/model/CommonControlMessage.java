/*
 * Holds one agent control message: parsed header values keyed by AgentRequestHeader, raw headers
 * the enum does not know, a request method or response code, the body as bytes or text, and a
 * messaging version. Each typed getter reads recognizedHeaders and casts to the type its matching
 * setter stores, so a value put through putHeader must come out of parseValue as that same type,
 * or the cast throws ClassCastException. A missing value mostly becomes a default such as 0, false
 * or NA. The plain string getters, getBillingSubscriberBillingMethod and isFcmDryRun give null
 * instead. Both header maps are public fields, so they can also be changed directly.
 */
package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.AgentRequestHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonControlMessage {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonControlMessage.class);
    /**
     * Entry types depend on how each entry was stored: most setters store String, setContentLength
     * stores Integer, setIsEnabled stores Boolean, setAgentVersion and putHeader store whatever
     * parseValue returns.
     */
    public Map<AgentRequestHeader, Object> recognizedHeaders = new HashMap<AgentRequestHeader, Object>();
    /**
     * Holds headers whose names are not in AgentRequestHeader.TOKEN_MAP, kept as raw strings;
     * putUnrecognizedHeader refuses any known name.
     */
    public Map<String, String> unrecognizedHeaders = new HashMap<String, String>();
    public String requestMethod;
    public String responseCode;
    /**
     * The body is held in two forms, contentBytes and contentText. Neither is kept in step with
     * the other or with the CONTENT_LENGTH header, since each is set on its own.
     */
    public byte[] contentBytes;
    public String contentText;
    /**
     * This is a plain field, not a header, so it starts at 0 and never appears in
     * recognizedHeaders.
     */
    public int messagingVersion;

    public String getAgentGuid() {
        return (String) recognizedHeaders.get(AgentRequestHeader.AGENT_GUID);
    }
    
    /**
     * Casts the stored value to String; setAgentOid stores its value as a String. An absent header
     * gives 0, and a non-numeric value throws NumberFormatException.
     */
    public Long getAgentOid() {
        String raw = (String) recognizedHeaders.get(AgentRequestHeader.AGENT_OID);
        if (raw != null) {
            // Example: setAgentOid(42) stores "42", which comes back here as 42L.
            return Long.valueOf(raw);
        } else {
            return 0L;
        }
    }

    /**
     * Expects an Integer. setAgentVersion parses its String into an Integer before storing it.
     */
    public int getAgentVersion() {
        Integer rawVersion = (Integer) recognizedHeaders.get(AgentRequestHeader.AGENT_VERSION);
        // An absent header, or one set through setAgentVersion(null), gives 0.
        if(rawVersion != null)
            return rawVersion;
        else
            return 0;
    }

    public ProductBillingMethod getBillingSubscriberBillingMethod() {
        String method = (String) recognizedHeaders.get(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD);
        if (method == null) {
            return null;
        } else {
            // valueOf needs the exact constant name, which setBillingSubscriberBillingMethod
            // stores; any other text throws IllegalArgumentException.
            return ProductBillingMethod.valueOf(method);
        }
    }

    public String getBillingSubscriberId() {
        return (String) recognizedHeaders.get(AgentRequestHeader.BILLING_SUBSCRIBER_ID);
    }

    /**
     * Missing or empty gives NA, and the value is trimmed before lookup. setConnectionType stores
     * the enum name as a String.
     */
    public ConnectionType getConnectionType() {
        String ct = (String) recognizedHeaders.get(AgentRequestHeader.CONNECTION_TYPE);
        // A whitespace-only value passes this test and trims to an empty string, which valueOf
        // rejects with IllegalArgumentException.
        if (ct == null || ct.isEmpty()) {
            return ConnectionType.NA;
        } else {
            return ConnectionType.valueOf(ct.trim());
        }
    }

    public byte[] getContentBytes() {
        return this.contentBytes;
    }

    public int getContentLength() {
        // setContentLength stores an Integer, so this cast holds; a value of another type stored
        // through putHeader would throw ClassCastException.
        Integer len = (Integer) recognizedHeaders.get(AgentRequestHeader.CONTENT_LENGTH);
        if (len != null) {
            return len;
        } else {
            return 0;
        }
    }

    public String getContentText() {
        return this.contentText;
    }

    public String getContentType() {
        return (String) recognizedHeaders.get(AgentRequestHeader.CONTENT_TYPE);
    }
    
    public String getDcpRolloverRealm() {
        return (String) recognizedHeaders.get(AgentRequestHeader.DCP_ROLLOVER_REALM);
    }

    /**
     * This returns the stored object as is, so the caller must know which type that header was
     * stored as.
     */
    public Object getHeader(AgentRequestHeader requestHeader) {
        return recognizedHeaders.get(requestHeader);
    }

    public String getLicenseId() {
        return (String) recognizedHeaders.get(AgentRequestHeader.LICENSE_ID);
    }

    public int getMessagingVersion(){
        return messagingVersion ;
    }
    
    /**
     * A missing header gives 0, and a non-integer string is logged and also gives 0.
     * setOptimizationLevel stores the level as a String. optimizationLevel
     * is never null, so the final branch always returns its value.
     */
    public int getOptimizationLevel() {
        if(recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL) == null) {
            return 0;
        }
        Integer optimizationLevel = 0;
        try {
            // Example: setOptimizationLevel(5) stores "5", which parses back to 5 here.
            optimizationLevel = Integer.parseInt((String)recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL));
        } catch (NumberFormatException nfe) {
            LOGGER.error("OPTIMIZATION_LEVEL contains illegal integer value={}", recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL));
        }
        if (optimizationLevel != null) {
            return optimizationLevel.intValue();
        } else {
            return 0;
        }
    }

    public String getOwnerGuid() {
        return (String) recognizedHeaders.get(AgentRequestHeader.OWNER_GUID);
    }

    public String getPackageName() {
        return (String) recognizedHeaders.get(AgentRequestHeader.PACKAGE_NAME);
    }

    public String getPhoneNumber() {
        return (String) recognizedHeaders.get(AgentRequestHeader.PHONE_NUMBER);
    }

    public String getProductBrand() {
        return (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_BRAND);
    }

    public String getProductId() {
        return (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_ID);
    }

    public Map<AgentRequestHeader, Object> getRecognizedHeaders() {
        // This is a shallow copy, so changing the returned map leaves this message alone, but the
        // value objects are shared.
        return new HashMap<>(recognizedHeaders);
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getResponseCode() {
        return responseCode;
    }

    /**
     * Follows the same rules as getOptimizationLevel: missing or unparsable gives 0, and
     * setSafeWebLevel stores the level as a String.
     */
    public int getSafeWebLevel() {
        if (null == recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL)) {
            return 0;
        }
        Integer safeWebLevel = 0;
        try {
            // Example: setSafeWebLevel(2) stores "2", which parses back to 2; text such as "x" is
            // logged and leaves the initial 0.
            safeWebLevel = Integer.parseInt((String)recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL));
        } catch (NumberFormatException nfe) {
            LOGGER.error("SAFE_WEB_LEVEL contains illegal integer value={}", recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL));
        }
        if (safeWebLevel != null) {
            return safeWebLevel.intValue();
        } else {
            return 0;
        }
    }

    public String getSprintNai() {
        return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_NAI);
    }

    public Map<String, String> getUnrecognizedHeaders() {
        // This is a copy, so callers cannot add to this message through the returned map.
        return new HashMap<>(unrecognizedHeaders);
    }

    public boolean isBondingEnabled() {
        String wifiBondingEnabled = (String) recognizedHeaders.get(AgentRequestHeader.WIFI_BONDING_ENABLED);
        // The check ignores case, so both the setter's "TRUE" and a raw "true" read as true; any
        // other text, or no entry, reads as false.
        return (wifiBondingEnabled != null) && wifiBondingEnabled.equalsIgnoreCase("true");
    }

    public Boolean isEnabled() {
        // setIsEnabled stores a Boolean object, so this cast holds. The declared return type is
        // Boolean, but the result is never null, because an absent entry gives false.
        Boolean isEnabled = (Boolean) recognizedHeaders.get(AgentRequestHeader.IS_ENABLED);
        if (isEnabled != null) {
            return isEnabled.booleanValue();
        } else {
            return false;
        }
    }
    
    /**
     * Unlike the other flags this one has three states: null when no entry exists, true for any
     * casing of TRUE, and false for any other text.
     */
    public Boolean isFcmDryRun() {
        String dryRun = (String) recognizedHeaders.get(AgentRequestHeader.FCM_DRY_RUN);
        if (dryRun == null) {
            return null;
        } else {
            if (dryRun.equalsIgnoreCase("TRUE")) {
                return true;
            } else {
                return false;
            }
        } 
    }

    public boolean isProtectSecureWifis() {
        String protectSecureWifis = (String) recognizedHeaders.get(AgentRequestHeader.PROTECT_SECURE_WIFIS);
        return (protectSecureWifis != null) && protectSecureWifis.equalsIgnoreCase("true");
    }
    
    public boolean isSafeWebEnabled() {
        String enabled = (String) recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_ENABLED);
        return (enabled != null) && enabled.equalsIgnoreCase("true");
    }

    public boolean isWifiPrivacy() {
        String wifiPrivacy = (String) recognizedHeaders.get(AgentRequestHeader.WIFI_PRIVACY);
        return (wifiPrivacy != null) && wifiPrivacy.equalsIgnoreCase("true");
    }

    public Object putHeader(AgentRequestHeader requestHeader, String value) {
        // The header's own parseValue decides the stored type. The return value is the previous
        // entry, or null if there was none.
        Object parsedValue = requestHeader.parseValue(value);
        return recognizedHeaders.put(requestHeader, parsedValue);
    }

    public String putUnrecognizedHeader(String headerKey, String value) {
        // Known names must go through putHeader. Putting the same unknown name twice replaces the
        // earlier value, and that earlier value is returned.
        if (AgentRequestHeader.TOKEN_MAP.containsKey(headerKey)) {
            throw new IllegalArgumentException("This is a known header");
        } else {
            return unrecognizedHeaders.put(headerKey, value);
        }
    }

    public String recognizedHeadersToString() {
        final StringBuilder sbHeaders = new StringBuilder();
        final Set<Map.Entry<AgentRequestHeader, Object>> entrySet = recognizedHeaders.entrySet();
        // HashMap iteration order is not fixed, so the order of the " (key=value)" pieces can
        // differ between runs.
        for (final Map.Entry<AgentRequestHeader, Object> entry: entrySet) {
            sbHeaders.append(" (");
            sbHeaders.append(entry.getKey());
            sbHeaders.append("=");
            sbHeaders.append(entry.getValue());
            sbHeaders.append(")");
        }
        return sbHeaders.toString();
    }
    
    public void setAgentGuid(String guid) {
        recognizedHeaders.put(AgentRequestHeader.AGENT_GUID, guid);
    }

    public void setAgentOid(long agentOid) {
        // The value is stored as text so that getAgentOid can parse it back with Long.valueOf.
        recognizedHeaders.put(AgentRequestHeader.AGENT_OID, String.valueOf(agentOid));
    }

    public void setAgentVersion(String agentVersion){
        // A null version is stored as null without calling parseValue; other text goes through
        // AGENT_VERSION.parseValue, and getAgentVersion then casts the result to Integer.
        recognizedHeaders.put(AgentRequestHeader.AGENT_VERSION, agentVersion == null ? null : AgentRequestHeader.AGENT_VERSION.parseValue(agentVersion));
    }
    
    public void setBillingSubscriberBillingMethod(ProductBillingMethod productBillingMethod) {
        // A null argument throws NullPointerException here, because name() is called on it.
        recognizedHeaders.put(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD, productBillingMethod.name());
    }

    public void setBillingSubscriberId(String billingSubscriberId) {
        recognizedHeaders.put(AgentRequestHeader.BILLING_SUBSCRIBER_ID, billingSubscriberId);
    }

    public void setBondingEnabled(boolean enable) {
        if (enable){
            // Flags are stored as the strings "TRUE" or "FALSE", and the matching is-getters read
            // them back ignoring case.
            recognizedHeaders.put(AgentRequestHeader.WIFI_BONDING_ENABLED, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.WIFI_BONDING_ENABLED, "FALSE");
        }
    }
    
    public void setConnectionType(ConnectionType ct) {
        // A null argument stores a null entry, which getConnectionType reads back as NA.
        recognizedHeaders.put(AgentRequestHeader.CONNECTION_TYPE, ct == null ? null : ct.name());
    }

    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    public void setContentLength(int contentLength) {
        // This is stored as an Integer, unlike the two level setters, which store text.
        recognizedHeaders.put(AgentRequestHeader.CONTENT_LENGTH, contentLength);
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void setContentType(String contentType) {
        recognizedHeaders.put(AgentRequestHeader.CONTENT_TYPE, contentType);
    }
    
    public void setDcpRolloverRealm(String dcpRolloverRealm) {
        recognizedHeaders.put(AgentRequestHeader.DCP_ROLLOVER_REALM, dcpRolloverRealm);
    }
    
    public void setFcmDryRun(Boolean dryRun) {
        // Unboxing dryRun means a null argument throws NullPointerException instead of clearing
        // the flag.
        if (dryRun) {
            recognizedHeaders.put(AgentRequestHeader.FCM_DRY_RUN, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.FCM_DRY_RUN, "FALSE");   
        }
    }

    public void setIsEnabled(Boolean isEnabled) {
        // This is the one flag stored as a Boolean object rather than text; null is accepted and
        // reads back as false.
        recognizedHeaders.put(AgentRequestHeader.IS_ENABLED, isEnabled);
    }

    public void setLicenseId(String licenseId) {
        recognizedHeaders.put(AgentRequestHeader.LICENSE_ID, licenseId);
    }

    public void setMessagingVersion(int messagingVersion){
        this.messagingVersion = messagingVersion ;
    }
    
    public void setOptimizationLevel(int optLevel) {
        // Stored as text, so getOptimizationLevel has to parse it back.
        recognizedHeaders.put(AgentRequestHeader.OPTIMIZATION_LEVEL, String.valueOf(optLevel));
    }
        
    public void setOwnerGuid(String ownerGuid) {
        recognizedHeaders.put(AgentRequestHeader.OWNER_GUID, ownerGuid);
    }

    public void setPackageName(String packageName) {
        recognizedHeaders.put(AgentRequestHeader.PACKAGE_NAME, packageName);
    }

    public void setPhoneNumber(String phoneNumber) {
        recognizedHeaders.put(AgentRequestHeader.PHONE_NUMBER, phoneNumber);
    }

    public void setProductBrand(String productBrand) {
        recognizedHeaders.put(AgentRequestHeader.PRODUCT_BRAND, productBrand);
    }

    public void setProductId(String productId) {
        recognizedHeaders.put(AgentRequestHeader.PRODUCT_ID, productId);
    }

    public void setProtectSecureWifis(boolean enable) {
        if (enable){
            recognizedHeaders.put(AgentRequestHeader.PROTECT_SECURE_WIFIS, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.PROTECT_SECURE_WIFIS, "FALSE");
        }
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setSafeWebLevel(int safeWebLevel) {
        // Stored as text, like the optimization level; getSafeWebLevel parses it back.
        recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_LEVEL, String.valueOf(safeWebLevel));
    }

    public void setSafeWebEnabled(boolean enable) {
        if (enable) {
            recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_ENABLED, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_ENABLED, "FALSE");
        }
    }

    public void setSprintNai(String sprintNai) {
        recognizedHeaders.put(AgentRequestHeader.SPRINT_NAI, sprintNai);
    }

    public void setWifiPrivacy(boolean enable) {
        if (enable) {
            recognizedHeaders.put(AgentRequestHeader.WIFI_PRIVACY, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.WIFI_PRIVACY, "FALSE");
        }
    }
}
