/*
 * Enumerates billing response outcomes, each declared with an integer code from 0 to 11 that
 * follows declaration order. The constructor does not keep the code, so toString can report only
 * the constant's name.
 */
package app.billing.fetch;

import app.prefs.TextUtils2;

import java.nio.charset.Charset;

public enum BillingResponseResult {
    BILLING_RESPONSE_RESULT_OK(0),
    BILLING_RESPONSE_RESULT_USER_CANCELED(1),
    BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2),
    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),
    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),
    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),
    BILLING_RESPONSE_RESULT_ERROR(6),
    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),
    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8),
    BILLING_RESPONSE_RESULT_NO_FUNDS(9),
    BILLING_RESPONSE_CLIENT_NOT_AUTHORIZED(10),
    BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER(11);

    BillingResponseResult(int internalCode) {
    }

    @Override
    public String toString() {
        String name = name();
        Charset charset = TextUtils2.UTF8;

        // The message and systemCode slots are filled with empty strings, so
        // BILLING_RESPONSE_RESULT_OK prints as "BillingResponse name=BILLING_RESPONSE_RESULT_OK
        // message= systemCode=".
        return String.format("BillingResponse name=%s message=%s systemCode=%s", name, "", "");
    }
}
