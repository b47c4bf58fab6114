/*
 * Parses a JSON response into TestOffNetResponse through the base parseResponse; a requested type
 * other than exactly that class is refused, logs are redacted, and failures are reported as
 * CasException.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.impl.Response;

import auth.exception.CasException;
import app.json.JsonParser;

public class TestOffNetResponseJsonParser extends JsonResponseParser {
    public TestOffNetResponseJsonParser(JsonParser jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> requestType, String casResponse)
            throws CasException {
        return parseResponse(TestOffNetResponse.class, requestType, casResponse, true);
    }
}
