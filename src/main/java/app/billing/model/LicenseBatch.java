/*
 * Wraps a collection of licenses together with a billing method selector that starts out null.
 */
package app.billing.model;

import app.license.License;
import app.logging.LoggerProvider;

import java.util.Collection;

import org.slf4j.Logger;

public class LicenseBatch {
    public static final Logger     log = LoggerProvider.INSTANCE.loggerFactory.getLogger(LicenseBatch.class.getSimpleName());
    public BillingMethodSelector   methodSelector;
    /**
     * Stored as given, not copied, so later changes to the caller's collection show through here.
     */
    public final Collection<License> licenses;

    public LicenseBatch(Collection<License> collection) {
        this.licenses = collection;
    }
}
