/*
 * Runnable that reports one pending license purchase via purchaseProduct without purchase info,
 * discarding the returned licenses.
 */
package app.billing.fetch;

import app.license.License;

public class PurchaseReportTask implements Runnable {
  public final LicenseManager manager;
  public final License license;

  public PurchaseReportTask(LicenseManager manager, License license)
  {
    this.manager = manager;
    this.license = license;
  }

  @Override
  public void run()
  {
    manager.purchaseProduct(null, license);
  }
}
