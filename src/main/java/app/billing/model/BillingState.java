/*
 * Mutable holder of products, licenses and flags describing one billing snapshot, with public
 * fields set directly by callers.
 */
package app.billing.model;

import com.velledex.agent.messaging.model.ProductForClient;

import app.license.License;

import java.util.List;
import java.util.Set;

public class BillingState {
    public Set<ProductForClient> products;
    public List<License>         licenses;
    public boolean               expired;
    public boolean               fromCache;
    public boolean               queried;

    /**
     * Throws NullPointerException if licenses was never set.
     */
    public int licenseCount() {
        return this.licenses.size();
    }
}
