/*
 * Maps a register response from JSON onto CasRegisterResponse through the base parseResponse; the
 * requested type must be exactly that class, logged input and output are redacted, and failures
 * are wrapped in CasException.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.impl.Response;

import auth.exception.CasException;
import app.json.JsonParser;

public class RegisterResponseJsonParser extends JsonResponseParser {
    public RegisterResponseJsonParser(JsonParser jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> requestType, String casResponse)
            throws CasException {
        return parseResponse(CasRegisterResponse.class, requestType, casResponse, true);
    }
}
