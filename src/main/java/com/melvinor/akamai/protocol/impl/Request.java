/*
 * Base for outbound requests. Subclasses supply the protocol, port, path, method and a fallback
 * hostname from the endpoint config, and getRequestUrl assembles and caches the URL. The host is
 * the constructor's apiServer when that is non-null and non-empty, and the configured hostname
 * otherwise.
 */
package com.melvinor.akamai.protocol.impl;

import app.cas.config.CasEndpoints;
import app.cache.error.WrappedException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

public abstract class Request {
    public final String apiServer;
    public URL requestUrl;
    public abstract String getConfigHostname(CasEndpoints endpoints);
    public abstract String getRequestPath(CasEndpoints endpoints);
    public abstract int getRequestPort(CasEndpoints endpoints);
    public abstract String getRequestProtocol(CasEndpoints endpoints);
    public abstract String getRequestMethod(CasEndpoints endpoints);

    public Request(String apiServer) {
        this.apiServer = apiServer;
    }

    public String getApiServer() throws WrappedException {
        // Null is treated the same as an empty string, so both throw.
        if ((apiServer == null ? "" : apiServer).isEmpty()) {
            throw new WrappedException("No API server configured");
        }
        return apiServer;
    }

    public final String getRequestHostname(CasEndpoints endpoints) {
        try {
            return getApiServer();
        } catch (WrappedException e) {
            // A missing API server is not an error here; it only selects the hostname from the
            // endpoint config.
            return getConfigHostname(endpoints);
        }
    }

    public final URL getRequestUrl(CasEndpoints endpoints) throws MalformedURLException {
        // The URL is built on the first call and cached, and later calls ignore their endpoints
        // argument. Because the field is public, setting it to null forces a rebuild on the next
        // call.
        if (requestUrl == null) {
            requestUrl = new URL(getRequestProtocol(endpoints), getRequestHostname(endpoints), getRequestPort(endpoints), getRequestPath(endpoints));
        }
        return requestUrl;
    }

    public String getTimestampString() {
        // This is whole seconds since the epoch, cast to int; for example, 5999 ms gives 5.
        return String.valueOf((int) (System.currentTimeMillis() / 1000));
    }

    public Set<String> getSha2PublicKeyFingerprints() {
        return null;
    }
}
