/*
 * Accepts a report response without reading its body: the requested type must be exactly
 * CasReportResponse, and a fresh empty instance is returned whatever the content string holds.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.CasReportResponse;
import com.melvinor.akamai.protocol.impl.Response;

import app.json.JsonParser;

public class ReportResponseJsonParser extends JsonResponseParser {
    public ReportResponseJsonParser(JsonParser jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> requestType, String casResponse) {
        validate(requestType, CasReportResponse.class);
        return new CasReportResponse();
    }
}
