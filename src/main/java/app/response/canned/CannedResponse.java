/*
 * Lists the canned response kinds; each constant's responseName is built once, in the constructor,
 * from the prefix CannedResponse_ and the constant's short name.
 */
package app.response.canned;

import app.util.FormatHelper;

public enum CannedResponse {
    CANNED_RESPONSE_NOTAUTHORIZED("NotAuthorized"),
    CANNED_RESPONSE_NOTFOUND("NotFound"),
    CANNED_RESPONSE_REQUESTQUEUED("RequestQueued"),
    CANNED_RESPONSE_QUEUEREQUESTFAILED("QueueRequestFailed"),
    CANNED_RESPONSE_GOBACK("GoBack");

    public final String responseName;

    CannedResponse(String str) {
        responseName = FormatHelper.concat("CannedResponse_", str);
    }
}
