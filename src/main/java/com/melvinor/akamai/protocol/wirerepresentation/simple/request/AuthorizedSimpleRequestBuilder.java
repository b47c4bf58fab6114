/*
 * Extends the plain header set with a bearer Authorization header for requests that carry an auth
 * token; every other request type is rejected before any headers are built.
 */
package com.melvinor.akamai.protocol.wirerepresentation.simple.request;

import com.melvinor.akamai.protocol.impl.AuthorizedRequest;
import com.melvinor.akamai.protocol.impl.Request;

import app.cas.config.CasEndpoints;
import app.net.callbacks.Headers;

public class AuthorizedSimpleRequestBuilder extends SimpleRequestBuilder {
    private static final String AUTH_HEADER_PREFIX = "Bearer CAS-";

    @Override
    public Headers makeHeaders(Request request, CasEndpoints casEndpoints) {
        if (request instanceof AuthorizedRequest) {
            AuthorizedRequest authorizedRequest = (AuthorizedRequest) request;
            Headers headers = super.makeHeaders(request, casEndpoints);
            // A token "abc" yields "Bearer CAS-abc"; the Host and Accept-Language headers from the
            // parent are added first.
            headers.addHeader(Headers.HeaderName.AUTHORIZATION, AUTH_HEADER_PREFIX + authorizedRequest.getAuthToken());
            return headers;
        } else {
            // Throws for any request that is not an AuthorizedRequest, so this builder must only
            // be given authorized requests.
            throw new IllegalArgumentException("Invalid request type " + request);
        }
    }
}
