/*
 * Contract for turning a request and an endpoint configuration into an HTTP request, failing with
 * CasException.
 */
package com.melvinor.akamai.protocol.wirerepresentation;

import com.melvinor.akamai.protocol.impl.Request;

import app.cas.config.CasEndpoints;
import auth.exception.CasException;
import app.net.callbacks.HttpRequest;

public interface BuilderAPI {
    HttpRequest asHttpRequest(Request r, CasEndpoints endpoints) throws CasException;
}
