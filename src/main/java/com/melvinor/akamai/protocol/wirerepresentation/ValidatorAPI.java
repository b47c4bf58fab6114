/*
 * Contract for the response validator. It supplies a hostname verifier built from a host and a
 * pins lookup, keeps a registry of listeners for protection status changes, and validates a
 * request/response pair by throwing one of the listed exceptions when the response is not
 * acceptable.
 */
package com.melvinor.akamai.protocol.wirerepresentation;

import auth.exception.CasException;
import auth.exception.CasRequestException;
import auth.exception.ErrorResponseException;
import auth.exception.KeyUnchangedException;
import auth.exception.CasMessageException;
import auth.exception.ResponseErrorException;
import auth.exception.ServerErrorException;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.cache.usage.AgentSettingsListener;
import app.prefs.Transform;

import java.util.Set;

import javax.net.ssl.HostnameVerifier;

public interface ValidatorAPI {
    HostnameVerifier getHostnameVerifier(String remoteHostname, Transform<String, Set<String>> pinsTransform);
    void registerProtectionStatusChangeListener(final AgentSettingsListener listener);
    void unregisterProtectionStatusChangeListener(final AgentSettingsListener listener);
    void validate(HttpRequest httpRequest, HttpResponse httpResponse) throws CasException, CasRequestException, ResponseErrorException, ErrorResponseException, ServerErrorException, CasMessageException, KeyUnchangedException;
}
