/*
 * Singleton with a fixed display name returned by toString, plus a lowercase copy that keeps only
 * letters, digits and hyphens.
 */
package f.g.q.client;

public enum ProductName {
    INSTANCE;

    public String normalizedName = "Contoso Netboost".replaceAll("[^a-zA-Z0-9-]+",
            "").toLowerCase();

    ProductName() {
    }

    @Override
    public String toString() {
        return "Contoso Netboost";
    }
}
