/*
 * Declares the products table as an autoincrement key and ten columns for product id, name, oid,
 * descriptions, terms, category, dates and billing. The constructor hands the table name and the
 * getColumns list to TableSchema.
 */
package app.stats.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

public class ProductsTable extends TableSchema
{
    /**
     * Can call getColumns before the constants below because static fields are set up when the
     * class loads, before any constructor runs.
     */
    public ProductsTable() {
        super("products", getColumns());
    }

    /* Table Columns */
    public static final String ID = "_id";
    public static final String PRODUCT_ID = "product_id";
    public static final String PRODUCT_NAME = "product_name";
    public static final String OID = "oid";
    public static final String SHORT_DESCRIPTION = "short_description";
    public static final String LONG_DESCRIPTION = "long_description";
    public static final String TERMS_AND_CONDITIONS = "terms_and_conditions";
    public static final String PRODUCT_CATEGORY = "product_category";
    public static final String CREATE_DATE = "create_date";
    public static final String UPDATE_DATE = "update_date";
    public static final String PRODUCT_BILLING = "product_billing";

    /**
     * Returns a new array on every call. Only the two descriptions and terms_and_conditions are
     * nullable, and oid is the one INTEGER column apart from the key and the two dates.
     */
    public static Column[] getColumns()
    {
        return new Column[] {
            new Column(ID, ColumnType.INTEGER, "primary key autoincrement"),
            new Column(PRODUCT_ID, ColumnType.TEXT, "not null"),
            new Column(PRODUCT_NAME, ColumnType.TEXT, "not null"),
            new Column(OID, ColumnType.INTEGER, "not null"),
            new Column(SHORT_DESCRIPTION, ColumnType.TEXT, "null"),
            new Column(LONG_DESCRIPTION, ColumnType.TEXT, "null"),
            new Column(TERMS_AND_CONDITIONS, ColumnType.TEXT, "null"),
            new Column(PRODUCT_CATEGORY, ColumnType.TEXT, "not null"),
            new Column(CREATE_DATE, ColumnType.INTEGER, "not null"),
            new Column(UPDATE_DATE, ColumnType.INTEGER, "not null"),
            new Column(PRODUCT_BILLING, ColumnType.TEXT, "not null"),
        };
    }
}
