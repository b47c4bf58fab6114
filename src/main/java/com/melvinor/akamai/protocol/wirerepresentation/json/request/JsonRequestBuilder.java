package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import com.melvinor.akamai.protocol.impl.Request;
import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;
import com.melvinor.akamai.protocol.wirerepresentation.simple.request.SimpleRequestBuilder;

import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.cas.config.CasEndpoints;
import auth.exception.CasException;
import app.json2.JsonMap;

/**
 * A mechanism for building HttpRequest objects, from application specific Request objects.
 */
public abstract class JsonRequestBuilder extends SimpleRequestBuilder implements BuilderAPI {
    private static final String CONTENT_TYPE = "application/json";

    /**
     * Set the JSON body of the request and headers.
     *
     * @param request     The incoming HTTP request which would be written out.
     * @param contentJson The JSON body of the request, may be null if no body is present.
     * @return HttpRequest The HTTP request with the given body.
     */
    private HttpRequest addBody(HttpRequest request, JsonMap contentJson) {
        // A null body adds no Content-Length or Content-Type header.
        if (contentJson != null) {
            request.setBodyString(JsonMap.mapToJson(contentJson));
            // Length counts string characters, not encoded bytes, so it matches the byte count
            // only for single-byte text.
            request.headers.addHeader(Headers.HeaderName.CONTENT_LENGTH, String.valueOf(request.getBodyString().length()));
            request.headers.addHeader(Headers.HeaderName.CONTENT_TYPE, CONTENT_TYPE);
        }
        return request;
    }

    /**
     * Utility method for creating HTTP requests with JSON body. Used by subclasses.
     *
     * @param request     Request object created by SDK
     * @param contentJson the JSON body of the request
     * @return HttpRequest built HTTP request
     */
    public HttpRequest makeRequest(Request request, JsonMap contentJson, CasEndpoints endpoints) throws CasException {
        // Starts from the plain request built by the simple builder, then attaches the JSON body.
        return addBody(super.asHttpRequest(request, endpoints), contentJson);
    }
}
