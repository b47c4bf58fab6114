/*
 * Base for requests that carry a token, which is stored once at construction along with the
 * hostname passed to Request.
 */
package com.melvinor.akamai.protocol.impl;

public abstract class AuthorizedRequest extends Request {

    private final String authToken;

    public AuthorizedRequest(String hostname, String token) {
        super(hostname);
        this.authToken = token;
    }

    public String getAuthToken() {
        return authToken;
    }
}
