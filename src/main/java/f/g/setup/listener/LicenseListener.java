package f.g.setup.listener;

/** Event listener used to override specific License Listener hook points.
 */
public interface LicenseListener {

  /**
   * Display to user that the license has been updated.
   * @param planName of the updated service plan
   * @param displayName display name
   * @param accountNumber account number
   * @param expiryDate the expiry date
   */
  void onLicenseUpdated(String planName, String displayName, String accountNumber, long expiryDate);

  /**
   * Allow the listening client to act on a license check failure.
   * @param errorMsg error reported by call
   */
  void onLicenseError(String errorMsg);
}
