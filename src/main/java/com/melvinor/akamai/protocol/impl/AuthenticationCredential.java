package com.melvinor.akamai.protocol.impl;

/**
 * The device's authentication key as the CAS issued it: key id, key type (signature algorithm
 * name) and the Base64 key itself.
 */
public class AuthenticationCredential {
    /**
     * All fields are final, so a credential never changes after construction. key stays
     * Base64-encoded as given.
     */
    private final String keyId;
    private final String keyType;
    private final String key;

    public AuthenticationCredential(String keyId, String keyType, String key) {
        this.keyId = keyId;
        this.keyType = keyType;
        this.key = key;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getKey() {
        return key;
    }
}
