/*
 * Picks, from a collection of billing methods, the one with the lowest selection order;
 * ProductSelector uses it to choose a product.
 */
package app.billing.model;

import com.velledex.agent.messaging.model.ProductBillingMethod;

import java.util.Collection;

public class BillingMethodSelector {
    public final Collection<ProductBillingMethod> methods;

    public BillingMethodSelector(Collection<ProductBillingMethod> collection) {
        this.methods = collection;
    }

    /**
     * Starts from UNKNOWN's order, so only methods ranking strictly below it can win. Nulls are
     * skipped, ties keep the earlier method, and an empty collection gives UNKNOWN. Example: if
     * UNKNOWN had order 9, orders 5, 2, 2 would return the first method with order 2.
     */
    public ProductBillingMethod selectMethod() {
        ProductBillingMethod productBillingMethod = ProductBillingMethod.UNKNOWN;
        int selectionOrder = productBillingMethod.getSelectionOrder();
        for (ProductBillingMethod next : this.methods) {
            if (next != null) {
                int selectionOrder2 = next.getSelectionOrder();
                if (selectionOrder2 < selectionOrder) {
                    selectionOrder = selectionOrder2;
                    productBillingMethod = next;
                }
            }
        }
        return productBillingMethod;
    }
}
