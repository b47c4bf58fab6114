/*
 * Callback that receives a billing result together with the licenses it resolved.
 */
package app.billing.model;

import app.billing.fetch.BillingResponseResult;
import app.license.License;

import java.util.List;

public interface BillingResultListener {
    void onLicensesResolved(BillingResponseResult billingResponseResult, List<License> list);
}
