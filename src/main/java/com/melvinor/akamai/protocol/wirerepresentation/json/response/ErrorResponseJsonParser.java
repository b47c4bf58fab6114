/*
 * Deserializes an error response body from JSON into the nested ErrorResponse type via the base
 * parser; because false is passed, the raw and parsed content are logged without redaction, and a
 * mismatched requested type is refused.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.exception.AkamaiException;
import com.melvinor.akamai.protocol.impl.Response;

import auth.exception.CasException;
import app.json.JsonParser;

public class ErrorResponseJsonParser extends JsonResponseParser {
    public ErrorResponseJsonParser(JsonParser jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> requestType, String casResponse)
            throws CasException {
        return parseResponse(AkamaiException.ErrorResponse.class, requestType, casResponse, false);
    }
}
