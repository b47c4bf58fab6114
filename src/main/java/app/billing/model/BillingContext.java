/*
 * Marker interface with no methods, passed from getLicenses2 through to queryProvider.
 */
package app.billing.model;

public interface BillingContext {
}
