/*
 * Parses an authorize response body from JSON into CasAuthorizeResponse via the base
 * parseResponse, which rejects any other requested type, redacts both raw and parsed content in
 * logs, and wraps failures in CasException.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.impl.Response;

import auth.exception.CasException;
import app.json.JsonParser;

public class AuthorizeResponseJsonParser extends JsonResponseParser {
    public AuthorizeResponseJsonParser(JsonParser jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> requestType, String casResponse)
            throws CasException {
        return parseResponse(CasAuthorizeResponse.class, requestType, casResponse, true);
    }
}
