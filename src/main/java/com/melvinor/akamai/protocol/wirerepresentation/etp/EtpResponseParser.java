/*
 * Adds ETP configuration response support to the CAS response parser by registering a dedicated
 * JSON parser, keyed by the response class.
 */
package com.melvinor.akamai.protocol.wirerepresentation.etp;

import com.melvinor.akamai.protocol.etp.EtpConfigurationResponse;
import com.melvinor.akamai.protocol.wirerepresentation.CasResponseParser;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.etp.EtpConfigurationResponseJsonParser;

import app.json.JsonParser;

public class EtpResponseParser extends CasResponseParser {
    public EtpResponseParser(JsonParser parser) {
        super(parser);
        // The handler shares the JsonParser instance passed to the base constructor.
        responseParsers.put(EtpConfigurationResponse.class, new EtpConfigurationResponseJsonParser(parser));
    }
}
