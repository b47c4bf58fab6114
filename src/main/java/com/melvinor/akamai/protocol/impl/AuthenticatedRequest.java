/*
 * Base for requests that carry an authentication credential. Each instance draws one random nonce
 * in its constructor, so the nonce stays fixed for the life of that request object.
 */
package com.melvinor.akamai.protocol.impl;

import app.prefs.Base64Util;

import java.security.SecureRandom;

public abstract class AuthenticatedRequest extends Request {
    public final AuthenticationCredential authCredential;
    private final SecureRandom random = new SecureRandom();
    private final String nonce;

    public AuthenticatedRequest(String casHostname, AuthenticationCredential credential) {
        super(casHostname);
        this.authCredential = credential;
        // Field initializers run after super() and before this line, so random is already set when
        // generateNonce uses it.
        this.nonce = generateNonce();
    }

    private String generateNonce() {
        // The nonce is 16 bytes from SecureRandom, encoded with Base64Util.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64Util.encode(bytes);
    }

    public AuthenticationCredential getAuthCredential() {
        return authCredential;
    }

    public String getNonce() {
        return nonce;
    }
}
