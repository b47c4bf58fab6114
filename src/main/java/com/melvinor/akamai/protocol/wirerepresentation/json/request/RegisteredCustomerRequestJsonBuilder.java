package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;
import com.melvinor.akamai.protocol.impl.Request;
import com.melvinor.akamai.protocol.wirerepresentation.json.FieldName;

import app.net.callbacks.HttpRequest;
import app.prefs.Provider2;
import app.cas.config.CasEndpoints;
import auth.exception.CasException;
import app.json2.JsonMap;

/**
 * Builds a HTTP request from any authenticated request between the SDK and CAS.
 */
public class RegisteredCustomerRequestJsonBuilder extends JsonAuthenticatedRequestBuilder {


    public RegisteredCustomerRequestJsonBuilder(Provider2 provider) {
        super(provider);
    }

    /**
     * Type check must run before makeJson, whose casts would otherwise fail with
     * ClassCastException.
     */
    @Override
    public HttpRequest asHttpRequest(Request request, CasEndpoints endpoints) throws CasException {
        validate(request);
        return makeRequest(request, makeJson(request), endpoints);
    }

    /**
     * Given a request, create the JSON body of the request.
     *
     * @param request The request
     * @return JsonMap The JSON body of the request
     */
    public JsonMap makeJson(Request request) {
        //convert app request to wire request
        RegisteredCustomerRequest casRequest = (RegisteredCustomerRequest) request;

        JsonMap jsonMap = new JsonMap();
        jsonMap.put(FieldName.CUSTOMER_ID, casRequest.getCustomerId());
        jsonMap.put(FieldName.DEVICE_ID, casRequest.getDeviceId());
        jsonMap.put(FieldName.SOFTWARE_VERSION, casRequest.getSoftwareVersion());
        jsonMap.put(FieldName.CONFIG_VERSION, casRequest.getConfigVersion());
        // The key id comes from the same credential used to sign the request.
        jsonMap.put(FieldName.KEY_ID, casRequest.getAuthCredential().getKeyId());
        jsonMap.put(FieldName.NONCE, casRequest.getNonce());
        return jsonMap;
    }

    /**
     * Subclasses override this to demand their own request type before makeJson runs.
     */
    public void validate(Request request) {
        if (! (request instanceof RegisteredCustomerRequest)) {
            throw new IllegalArgumentException("Invalid request type given " + request);
        }
    }
}
