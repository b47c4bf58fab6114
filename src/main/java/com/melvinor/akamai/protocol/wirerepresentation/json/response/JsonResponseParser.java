/*
 * Shared base for the JSON response parsers. The subclasses each fix the response class they
 * accept, and most of them call parseResponse. That method checks that the requested type matches
 * exactly, logs the input, deserializes it with the injected JsonParser, logs the result and
 * returns it. Failures during logging or parsing surface as CasException.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.Response;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;

import auth.exception.CasException;
import app.json.JsonParser;
import app.json.LegacyDecoder;
import app.common.privacy.log.Redactor;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import org.slf4j.Logger;

public abstract class JsonResponseParser implements ParserAPI {
    public static final Logger LOGGER =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(JsonResponseParser.class.getSimpleName());
    public final JsonParser jsonParser;

    public JsonResponseParser(JsonParser jsonParser) {
        this.jsonParser = jsonParser;
    }

    /**
     * Builds a credential from the decoder's key_id, key_type and key entries, in that order;
     * decoder errors propagate as WrappedException.
     */
    public AuthenticationCredential parseAuthenticationCredential(LegacyDecoder decoder) throws WrappedException {
        return new AuthenticationCredential(
                decoder.decode("key_id"),
                decoder.decode("key_type"),
                decoder.decode("key"));
    }

    public Response parseResponse(
            Class<? extends Response> expectedResponseType,
            Class<? extends Response> requestedResponseType,
            String responseContent,
            boolean hideCredentials) throws CasException {
        // Runs before the try block, so a type mismatch escapes as IllegalArgumentException
        // instead of being wrapped in CasException.
        validate(requestedResponseType, expectedResponseType);
        try {
            // Redact logged content when it may carry credentials
            LOGGER.info("json: input {}", hideCredentials
                    ? Redactor.redact(responseContent) : responseContent);
            Response response = jsonParser.parseObject(
                    responseContent, expectedResponseType);
            LOGGER.warn("json: parsed {}", hideCredentials
                    ? Redactor.redact(response) : response);
            return response;
        } catch (Exception e) {
            // Catches every exception from redaction, logging or deserialization, runtime ones
            // included, so callers see only CasException.
            throw new CasException(e);
        }
    }

    /**
     * Compares class identity, not assignability, so a subclass of the expected type is rejected;
     * the message names the first argument.
     */
    public void validate(Class<? extends Response> expectedResponseType, Class<? extends Response> requestedResponseType) {
        if (expectedResponseType != requestedResponseType) {
            throw new IllegalArgumentException("Invalid responseType " + expectedResponseType);
        }
    }
}
