package app.agent.db.mapping;

import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;
import app.prefs.SecurityMode;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import f.g.q.j.database.CacheMaintenance;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes the products table; each product is stored under its product id.
 */
public class ProductDao extends AbstractSqlDao implements CacheMaintenance {

    /** The DAO itself, as the product manager names it when it runs a command in a transaction. */
    public final ProductDao dao = this;

    public ProductDao(ConnectionProvider connection) {
        super(connection);
    }

    /**
     * Dates are epoch milliseconds. billing is stored as text, which ProductMapper reads back with
     * ProductBillingMethod.valueOf, so it must be a constant's exact name or empty. Returns
     * whatever the connection's insert returns.
     */
    public long insertProduct(String productId, String productName, Long oid, String shortDescription,
            String longDescription, String termsAndConditions, String category, long createDate,
            long updateDate, String billing) throws SQLException {
        RowValues values = new RowValues();
        values.put("product_id", productId);
        values.put("product_name", productName);
        values.put("oid", oid);
        values.put("short_description", shortDescription);
        values.put("long_description", longDescription);
        values.put("terms_and_conditions", termsAndConditions);
        values.put("product_category", category);
        values.put("create_date", createDate);
        values.put("update_date", updateDate);
        values.put("product_billing", billing);
        return connection.insert("products", values);
    }

    /** Products of the category, in the order stored. */
    public List<ProductForClient> findByCategory(SecurityMode category) throws SQLException {
        // The category is matched by its enum name, so rows must hold that exact name.
        return connection.queryList("SELECT * FROM products WHERE product_category=? ORDER BY _id",
                new String[] {category.name()}, new ProductMapper(), false);
    }

    /** Writes the product's fields over the row of its product id; returns the rows changed. */
    public int updateProduct(ProductForClient product) throws SQLException {
        RowValues values = new RowValues();
        values.put("product_name", product.getProductName());
        values.put("oid", product.getOid());
        values.put("short_description", product.getShortDescription());
        values.put("long_description", product.getLongDescription());
        values.put("terms_and_conditions", product.getTermsAndConditions());
        values.put("product_category", product.getProductCategory());
        // A null update date or billing method leaves the stored column unchanged rather than
        // clearing it. create_date is never touched here.
        if (product.getUpdateDate() != null) {
            values.put("update_date", product.getUpdateDate().getTime());
        }
        if (product.getProductBillingMethod() != null) {
            values.put("product_billing", product.getProductBillingMethod().name());
        }
        // Matches on product_id only. Zero means no row had that id; no row is inserted in that
        // case.
        return connection.update("products", values, "product_id=?", new String[] {product.getProductId()});
    }

    /** Removes every product. */
    public int deleteAll() throws SQLException {
        // A null where clause and null arguments select every row.
        return connection.delete("products", null, null);
    }

    /**
     * The product of a row; columns the row lacks are left unset.
     */
    public static class ProductMapper implements RowMapper<ProductForClient> {
        @Override
        public ProductForClient mapRow(RowReader reader) throws SQLException {
            ProductForClient product = new ProductForClient();
            // The hasColumn checks let this mapper serve queries that select only some of the
            // columns.
            if (reader.hasColumn("product_id")) {
                product.setProductId(reader.getStringByName("product_id"));
            }
            if (reader.hasColumn("product_name")) {
                product.setProductName(reader.getStringByName("product_name"));
            }
            if (reader.hasColumn("oid")) {
                product.setOid(reader.getLongByName("oid"));
            }
            if (reader.hasColumn("short_description")) {
                product.setShortDescription(reader.getStringByName("short_description"));
            }
            if (reader.hasColumn("long_description")) {
                product.setLongDescription(reader.getStringByName("long_description"));
            }
            if (reader.hasColumn("terms_and_conditions")) {
                product.setTermsAndConditions(reader.getStringByName("terms_and_conditions"));
            }
            if (reader.hasColumn("product_category")) {
                product.setProductCategory(reader.getStringByName("product_category"));
            }
            if (reader.hasColumn("create_date")) {
                // Stored as epoch milliseconds, as insertProduct and updateProduct write them.
                product.setCreateDate(new Date(reader.getLongByName("create_date")));
            }
            if (reader.hasColumn("update_date")) {
                product.setUpdateDate(new Date(reader.getLongByName("update_date")));
            }
            if (reader.hasColumn("product_billing")) {
                String billing = reader.getStringByName("product_billing");
                // Null or empty text leaves the method unset. Any other text must be a
                // ProductBillingMethod constant's exact name, or valueOf throws
                // IllegalArgumentException.
                if (billing != null && !billing.isEmpty()) {
                    product.setProductBillingMethod(ProductBillingMethod.valueOf(billing));
                }
            }
            return product;
        }
    }
}
