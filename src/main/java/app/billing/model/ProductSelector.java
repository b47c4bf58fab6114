/*
 * Chooses one product from a non-null collection by preferring the billing method with the lowest
 * selection order. On first use, selectProduct builds a BillingMethodSelector from the products'
 * methods and caches it in selector. It then returns the first product that uses the chosen
 * method.
 */
package app.billing.model;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;

import app.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;

public class ProductSelector {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(ProductSelector.class.getSimpleName());
    /**
     * Cached after the first selectProduct call, so later changes to products are not reflected
     * unless this field is reset to null.
     */
    public BillingMethodSelector selector;
    public final Collection<ProductForClient> products;

    public ProductSelector(Collection<ProductForClient> collection) {
        if (collection != null) {
            this.products = collection;
            return;
        }
        throw new NullPointerException("products cannot be null");
    }

    public ProductForClient selectProduct() {
        ProductBillingMethod.UNKNOWN.getSelectionOrder();
        if (this.selector == null) {
            ArrayList arrayList = new ArrayList();
            for (ProductForClient product : this.products) {
                arrayList.add(product.getProductBillingMethod());
            }
            this.selector = new BillingMethodSelector(arrayList);
        }
        // If no product's method ranks below UNKNOWN, this is UNKNOWN, and a product whose method
        // is UNKNOWN is returned if one exists.
        ProductBillingMethod selectMethod = this.selector.selectMethod();
        for (ProductForClient next : this.products) {
            if (next != null && selectMethod == next.getProductBillingMethod()) {
                return next;
            }
        }
        // Null when no product carries the selected method; for example, an empty collection
        // yields UNKNOWN and then null.
        return null;
    }
}
