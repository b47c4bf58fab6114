/*
 * Turns a CasRegisterRequest into an HTTP request with a JSON body. It has no HMAC step, unlike
 * the customer and report builders, so no ICV header is added. The body is assembled here and
 * handed to makeRequest, which sets the body, content length and content type.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import com.melvinor.akamai.protocol.CasRegisterRequest;
import com.melvinor.akamai.protocol.impl.Request;
import com.melvinor.akamai.protocol.wirerepresentation.json.FieldName;

import app.net.callbacks.HttpRequest;
import app.prefs.TextUtils2;
import app.cas.config.CasEndpoints;
import auth.exception.CasException;
import app.json2.JsonMap;

/**
 * Builds a HTTP request for a CAS register request.
 */
public class RegisterRequestJsonBuilder extends JsonRequestBuilder {
    /**
     * Only non-empty name, model and OS values are kept, and the map is serialized to a string. So
     * user_id carries JSON text inside the JSON body: with only fname set to Ann, the value is the
     * quoted text {"fname":"Ann"}.
     */
    private String getUserIdString(CasRegisterRequest request) {
        JsonMap userMap = new JsonMap();
        if (TextUtils2.isNotEmptyString(request.getFname())) userMap.put(FieldName.USER_FIRST_NAME, request.getFname());
        if (TextUtils2.isNotEmptyString(request.getLname())) userMap.put(FieldName.USER_LAST_NAME, request.getLname());
        if (TextUtils2.isNotEmptyString(request.getDeviceModel()))
            userMap.put(FieldName.DEVICE, request.getDeviceModel());
        if (TextUtils2.isNotEmptyString(request.getOsVersion())) userMap.put(FieldName.OS, request.getOsVersion());
        return JsonMap.mapToJson(userMap);
    }

    @Override
    public HttpRequest asHttpRequest(Request request, CasEndpoints endpoints) throws CasException {
        if (! (request instanceof CasRegisterRequest)) {
            throw new IllegalArgumentException("Invalid request type given " + request);
        }

        CasRegisterRequest registerRequest = (CasRegisterRequest) request;
        JsonMap map = new JsonMap();
        map.put(FieldName.CUSTOMER_ID, registerRequest.getSubscriberId());
        map.put(FieldName.SOFTWARE_VERSION, registerRequest.getSoftwareVersion());
        map.put(FieldName.ENTITLEMENT, registerRequest.getEntitlementCode());
        map.put(FieldName.TIMESTAMP, registerRequest.getTimestampString());
        String deviceName = registerRequest.getDeviceName();
        // A missing device name is sent as an empty string, so the key is always present. The
        // other getters are put unchanged.
        if (deviceName == null) {
            deviceName = "";
        }
        map.put(FieldName.DEVICE_NAME, deviceName);
        map.put(FieldName.MAC_ADDR, registerRequest.getMacAddress());
        map.put(FieldName.USER_ID, getUserIdString(registerRequest));
        map.put(FieldName.CLIENT_TYPE, registerRequest.getClientType());
        return makeRequest(registerRequest, map, endpoints);
    }
}
