/*
 * Dispatches parsing by response class. The constructor fills a map from each supported response
 * type to a JSON parser, all sharing one JsonParser, and parseResponse looks up the parser for the
 * requested class and delegates to it. Lookup uses the exact class object, so a subclass of a
 * registered type is not matched and triggers IllegalArgumentException.
 */
package com.melvinor.akamai.protocol.wirerepresentation;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasReportResponse;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.impl.Response;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.AuthorizeResponseJsonParser;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.ConfigurationResponseJsonParser;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.RegisterResponseJsonParser;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.ReportResponseJsonParser;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.RotateKeyResponseJsonParser;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.TestOffNetResponseJsonParser;

import auth.exception.CasException;
import app.json.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class CasResponseParser implements ParserAPI {
    public final Map<Class<? extends Response>, ParserAPI> responseParsers;

    public CasResponseParser(JsonParser casJsonParser) {
        // Double-brace initialization creates an anonymous HashMap subclass and fills it when the
        // instance is constructed. The map is exposed through a public field and remains mutable.
        this.responseParsers = new HashMap<Class<? extends Response>, ParserAPI>() {
            {
                put(CasRegisterResponse.class, new RegisterResponseJsonParser(casJsonParser));
                put(CasAuthorizeResponse.class, new AuthorizeResponseJsonParser(casJsonParser));
                put(CasConfigurationResponse.class, new ConfigurationResponseJsonParser(casJsonParser));
                put(CasRotateKeyResponse.class, new RotateKeyResponseJsonParser(casJsonParser));
                put(CasReportResponse.class, new ReportResponseJsonParser(casJsonParser));
                put(TestOffNetResponse.class, new TestOffNetResponseJsonParser(casJsonParser));
            }
        };
    }

    private ParserAPI getParser(Class<? extends Response> requestResponseClass) {
        ParserAPI parser = responseParsers.get(requestResponseClass);
        // Unregistered types fail with IllegalArgumentException, which is unchecked and is not a
        // CasException, so a caller that catches only CasException will not catch it.
        if (parser == null) {
            throw new IllegalArgumentException("Unsupported response type " + requestResponseClass);
        }
        return parser;
    }

    @Override
    public Response parseResponse(Class<? extends Response> responseClass, String responseString) throws CasException {
        // The class is passed on unchanged to the chosen parser, which decides what concrete
        // Response to return.
        return getParser(responseClass).parseResponse(responseClass, responseString);
    }
}
