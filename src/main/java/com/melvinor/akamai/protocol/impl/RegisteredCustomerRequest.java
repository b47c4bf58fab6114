/*
 * Adds customer, device, software-version and config-version identifiers to the authenticated
 * request. All four are fixed at construction and exposed only through getters, while the hostname
 * and credential are passed up to AuthenticatedRequest.
 */
package com.melvinor.akamai.protocol.impl;

public abstract class RegisteredCustomerRequest extends AuthenticatedRequest {
    private final String customerId;
    private final String deviceId;
    private final String softwareVersion;
    private final String configVersion;

    public RegisteredCustomerRequest(
            String hostname,
            AuthenticationCredential authCredential,
            String customerId,
            String deviceId,
            String softwareVersion,
            String configVersion) {
        // This must run first; it stores the credential and fixes the nonce before these
        // identifiers are assigned.
        super(hostname, authCredential);
        this.customerId = customerId;
        this.deviceId = deviceId;
        this.softwareVersion = softwareVersion;
        this.configVersion = configVersion;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }
}
