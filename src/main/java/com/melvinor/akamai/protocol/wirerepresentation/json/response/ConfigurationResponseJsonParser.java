/*
 * Deserializes a configuration response from JSON into CasConfigurationResponse through the shared
 * base parser; a requested type other than exactly that class is refused, logged content is
 * redacted, and parse failures become CasException.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.impl.Response;

import auth.exception.CasException;
import app.json.JsonParser;

public class ConfigurationResponseJsonParser extends JsonResponseParser {
    public ConfigurationResponseJsonParser(JsonParser jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> requestType, String casResponse) throws CasException {
        return parseResponse(CasConfigurationResponse.class, requestType, casResponse, true);
    }
}
