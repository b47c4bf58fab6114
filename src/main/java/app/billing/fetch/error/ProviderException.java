/*
 * Checked exception type for provider errors, with no fields or constructors of its own.
 */
package app.billing.fetch.error;

public class ProviderException extends Exception {
    @Override
    public String toString() {
        throw null;
    }
}
