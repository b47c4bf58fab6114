/*
 * Parses a key rotation response from JSON into CasRotateKeyResponse via the shared base method,
 * refusing any other requested type, redacting logged raw and parsed content, and wrapping parse
 * errors in CasException.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.impl.Response;

import auth.exception.CasException;
import app.json.JsonParser;

public class RotateKeyResponseJsonParser extends JsonResponseParser {
    public RotateKeyResponseJsonParser(JsonParser jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> requestType, String casResponse)
            throws CasException {
        return parseResponse(CasRotateKeyResponse.class, requestType, casResponse, true);
    }
}
