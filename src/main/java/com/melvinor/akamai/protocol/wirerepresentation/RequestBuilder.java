/*
 * Dispatches HTTP request building by request class. The constructor maps each supported request
 * type to a builder, and asHttpRequest looks up the builder for the request's runtime class and
 * delegates to it. Authorize, configuration and rotate-key share one builder class, while
 * register, report and the off-net test each use a different builder class.
 */
package com.melvinor.akamai.protocol.wirerepresentation;

import com.melvinor.akamai.protocol.CasAuthorizeRequest;
import com.melvinor.akamai.protocol.CasConfigurationRequest;
import com.melvinor.akamai.protocol.CasRegisterRequest;
import com.melvinor.akamai.protocol.CasReportRequest;
import com.melvinor.akamai.protocol.CasRotateKeyRequest;
import com.melvinor.akamai.protocol.TestOffNetRequest;
import com.melvinor.akamai.protocol.impl.Request;
import com.melvinor.akamai.protocol.wirerepresentation.json.request.RegisterRequestJsonBuilder;
import com.melvinor.akamai.protocol.wirerepresentation.json.request.RegisteredCustomerRequestJsonBuilder;
import com.melvinor.akamai.protocol.wirerepresentation.json.request.ReportRequestJsonBuilder;
import com.melvinor.akamai.protocol.wirerepresentation.simple.request.AuthorizedSimpleRequestBuilder;

import app.cas.config.CasEndpoints;
import auth.exception.CasException;
import app.net.callbacks.HttpRequest;
import app.prefs.Provider2;

import java.util.HashMap;
import java.util.Map;

public class RequestBuilder implements BuilderAPI {
    private final Map<Class<? extends Request>, BuilderAPI> requestBuilders;

    public RequestBuilder(Provider2.Factory2 macProviderFactory) {
        this.requestBuilders = new HashMap<Class<? extends Request>, BuilderAPI>() {
            {
                put(CasRegisterRequest.class, new RegisterRequestJsonBuilder());
                // create() is called separately for each of the four builders that take a
                // provider, so no result is shared between map entries by this code.
                put(CasAuthorizeRequest.class, new RegisteredCustomerRequestJsonBuilder(macProviderFactory.create()));
                put(CasConfigurationRequest.class, new RegisteredCustomerRequestJsonBuilder(macProviderFactory.create()));
                put(CasRotateKeyRequest.class, new RegisteredCustomerRequestJsonBuilder(macProviderFactory.create()));
                put(CasReportRequest.class, new ReportRequestJsonBuilder(macProviderFactory.create()));
                put(TestOffNetRequest.class, new AuthorizedSimpleRequestBuilder());
            }
        };
    }

    @Override
    public HttpRequest asHttpRequest(Request r, CasEndpoints endpoints) throws CasException {
        // getClass() returns the exact runtime class, so a subclass of a registered request type
        // is rejected rather than matched.
        BuilderAPI builder = getBuilder(r.getClass());
        return builder.asHttpRequest(r, endpoints);
    }

    private BuilderAPI getBuilder(Class<? extends Request> requestClass) {
        BuilderAPI builder = requestBuilders.get(requestClass);
        // Unknown types throw the unchecked IllegalArgumentException, not the CasException that
        // this method declares.
        if (builder == null) {
            throw new IllegalArgumentException("Unsupported request type " + requestClass);
        }
        return builder;
    }
}
