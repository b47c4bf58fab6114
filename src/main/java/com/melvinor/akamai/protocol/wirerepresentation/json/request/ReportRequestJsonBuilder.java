/*
 * Builds the signed report request. The inherited asHttpRequest calls the overridden validate and
 * then this makeJson, which takes the registered-customer body and adds up to four report
 * sections. JsonAuthenticatedRequestBuilder then signs the path plus the body into the ICV header.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import com.melvinor.akamai.protocol.CasReportRequest;
import com.melvinor.akamai.protocol.impl.Request;
import com.melvinor.akamai.protocol.wirerepresentation.json.FieldName;

import app.prefs.Provider2;
import app.json2.JsonMap;

/**
 * Builds a HTTP request for sending any type of reports between the SDK and CAS.
 */
public class ReportRequestJsonBuilder extends RegisteredCustomerRequestJsonBuilder {

    public ReportRequestJsonBuilder(Provider2 provider) {
        super(provider);
    }

    /**
     * Each section is added only when its data object is non-null, so an absent section leaves its
     * key out of the body rather than writing null. Each section is a single object, not an array.
     */
    private void addAlertReportData(JsonMap rootMap, CasReportRequest.AlertReportData data) {
        if (data != null) {
            JsonMap jsonMap = new JsonMap();
            jsonMap.put(FieldName.TS, data.ts);
            jsonMap.put(FieldName.ERROR, data.error);

            rootMap.put(FieldName.ALERTS, jsonMap);
        }
    }

    private void addCrashReportData(JsonMap rootMap, CasReportRequest.CrashReportData data) {
        if (data != null) {
            JsonMap jsonMap = new JsonMap();
            jsonMap.put(FieldName.TS, data.ts);
            jsonMap.put(FieldName.REASON, data.reason);

            rootMap.put(FieldName.CRASHES, jsonMap);
        }
    }

    private void addStatReportData(JsonMap rootMap, CasReportRequest.StatReportData data) {
        if (data != null) {
            JsonMap jsonMap = new JsonMap();
            jsonMap.put(FieldName.TS, data.ts);
            jsonMap.put(FieldName.DUR, data.dur);

            JsonMap dataJson = new JsonMap();
            // When stats are present, data.data must also be non-null, or this throws
            // NullPointerException. Its four counters form the nested data object.
            dataJson.put(FieldName.OFFNET_TIME, data.data.offnet_time);
            dataJson.put(FieldName.AVG_DNS, data.data.avg_dns);
            dataJson.put(FieldName.REQS, data.data.reqs);
            dataJson.put(FieldName.BLOCKS, data.data.blocks);

            jsonMap.put(FieldName.DATA, dataJson);
            rootMap.put(FieldName.STATS, jsonMap);
        }
    }

    private void addStateReportData(JsonMap rootMap, CasReportRequest.StateReportData data) {
        if (data != null) {
            JsonMap jsonMap = new JsonMap();
            jsonMap.put(FieldName.TS, data.ts);
            jsonMap.put(FieldName.STATE, data.state);

            rootMap.put(FieldName.STATES, jsonMap);
        }
    }

    @Override
    public JsonMap makeJson(Request request) {
        // super.makeJson casts to RegisteredCustomerRequest, so a report request must also be one
        // of those. The sections below are added to that same map.
        JsonMap jsonMap = super.makeJson(request);

        CasReportRequest casRequest = (CasReportRequest) request;

        addCrashReportData(jsonMap, casRequest.getCrashes());
        addAlertReportData(jsonMap, casRequest.getAlerts());
        addStateReportData(jsonMap, casRequest.getStates());
        addStatReportData(jsonMap, casRequest.getStats());

        return jsonMap;
    }

    /**
     * Replaces the parent's type check, so asHttpRequest rejects anything that is not a
     * CasReportRequest with IllegalArgumentException before makeJson casts it.
     */
    @Override
    public void validate(Request request) {
        if (! (request instanceof CasReportRequest)) {
            throw new IllegalArgumentException("Invalid request type given " + request);
        }
    }

}
