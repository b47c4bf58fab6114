/*
 * Marker interface with no methods; BaseLicenseManager implements it.
 */
package app.billing.fetch;

public interface LicenseOperations {
}
