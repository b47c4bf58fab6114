/*
 * Parses the JSON configuration response for the etp package into EtpConfigurationResponse using
 * the base parseResponse; the requested type must be that exact class, both raw and parsed content
 * are redacted in logs, and failures surface as CasException.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response.etp;

import com.melvinor.akamai.protocol.etp.EtpConfigurationResponse;
import com.melvinor.akamai.protocol.impl.Response;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.JsonResponseParser;

import auth.exception.CasException;
import app.json.JsonParser;

public class EtpConfigurationResponseJsonParser extends JsonResponseParser {
    public EtpConfigurationResponseJsonParser(JsonParser jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> requestType, String casResponse) throws CasException {
        return parseResponse(EtpConfigurationResponse.class, requestType, casResponse, true);
    }
}
