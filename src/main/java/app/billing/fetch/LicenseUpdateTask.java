/*
 * Runnable that reports a purchase through LicenseManager.purchaseProduct and stores the licenses
 * returned. It then notifies an optional callback, and passes the list to the listener through
 * deliverResult. When the server returns nothing, it uses the product's licenses from the DB
 * instead.
 */
package app.billing.fetch;

import app.license.License;
import app.main.client.billing.mmc.PurchaseInfo;
import app.billing.model.BillingResultListener;
import app.prefs.ResultCallback;

import java.util.List;

public class LicenseUpdateTask implements Runnable {
  public final License license;
  public final BillingResultListener listener;
  public final LicenseManager manager;
  public final PurchaseInfo purchaseInfo;
  public final ResultCallback callback;

  public LicenseUpdateTask(
          LicenseManager manager,
          PurchaseInfo purchaseInfo,
          License license,
          ResultCallback callback,
          BillingResultListener listener)
  {
    this.manager = manager;
    this.purchaseInfo = purchaseInfo;
    this.license = license;
    this.callback = callback;
    this.listener = listener;
  }

  @Override
  public void run()
  {
    List<License> licenseList;
    BillingResponseResult billingResponseResult;
    // Get the license list from the server
    billingResponseResult = BillingResponseResult.BILLING_RESPONSE_RESULT_OK;
    licenseList = manager.purchaseProduct(purchaseInfo, license);
    if (licenseList == null || licenseList.size() <= 0) {
      licenseList = manager.getLicensesFromDb(license.productId);
    } else if (!manager.updateLicensesInDb(licenseList)) {
      LicenseManager.logger.error("could not update licenses in db.");
    }

    // The callback receives null and runs before the listener is told.
    if (callback != null)
      callback.callback(null);
    // Deliver the List of Licenses as a Transform.
    manager.deliverResult(listener, billingResponseResult, new LicenseManager.LicenseListResult(licenseList));
  }
}
