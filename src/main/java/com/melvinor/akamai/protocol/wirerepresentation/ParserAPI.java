/*
 * Contract for parsing a response string into an instance of the given response class, failing
 * with CasException.
 */
package com.melvinor.akamai.protocol.wirerepresentation;

import com.melvinor.akamai.protocol.impl.Response;

import auth.exception.CasException;

public interface ParserAPI {
    Response parseResponse(Class<? extends Response> responseClass, String responseString) throws CasException;
}
