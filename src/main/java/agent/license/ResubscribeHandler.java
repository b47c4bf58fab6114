/*
 * Receives the billing result of a resubscribe attempt for one license. It clears the
 * RESUBSCRIBE_COMM_ERROR flag in the manager's shared settings, logs success on an OK result, and
 * reports to an optional callback.
 */
package agent.license;

import app.license.License;
import app.prefs.PrefKey;
import app.prefs.ResultCallback;
import app.billing.fetch.BillingResponseResult;
import app.billing.model.BillingResultListener;

import java.util.List;
import java.util.Objects;

/**
 * A callback for Resubscribe of an existing license.
 *
 */
public class ResubscribeHandler implements BillingResultListener {
  public final RefreshManager manager;
  public final License config;
  public final ResultCallback callback;

  public ResubscribeHandler(RefreshManager manager, final License config, final ResultCallback callback) {
    super();
    this.manager = manager;
    this.config = config;
    this.callback = callback;
  }

  @Override
  public void onLicensesResolved(BillingResponseResult resultCode, List<License> licenses) {
    // A null result code throws here, before the flag is reset or the callback runs.
    Objects.requireNonNull(resultCode);
    RefreshManager.logger.warn("RefreshManager puchase finished: {}, message: {} code: {}", this.config.serviceId, null, null);
    // The flag is cleared for every non-null result, not only for OK.
    this.manager.settings.setBoolean(PrefKey.RESUBSCRIBE_COMM_ERROR, false);

    if (resultCode.equals(BillingResponseResult.BILLING_RESPONSE_RESULT_OK)) {
      RefreshManager.logger.warn("Resubscribe completed successfully");
    }

    // The callback is optional. When present, it receives TRUE whatever the result code was.
    if (this.callback != null) {
      this.callback.callback(Boolean.TRUE);
    }
  }
}
