/*
 * Declares the licenses table as an autoincrement key plus 24 TEXT and INTEGER columns. getColumns
 * builds them fresh and the constructor passes them with the table name to TableSchema. The class
 * does not override getIndexes.
 */
package app.stats.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

public class LicensesTable extends TableSchema {
    public static final String ID = "_id";
    public static final String PRODUCT_ID = "product_id";
    public static final String LICENSE_ID = "license_id";
    public static final String LICENSE_TYPE = "license_type";
    public static final String LICENSE_DURATION = "license_duration";
    public static final String LICENSE_NAME = "license_name";
    public static final String SHORT_DESCRIPTION = "short_description";
    public static final String LONG_DESCRIPTION = "long_description";
    public static final String PURCHASE_BUTTON_TEXT_INACTIVE = "purchase_button_text_inactive";
    public static final String PURCHASE_BUTTON_TEXT_ACTIVE = "purchase_button_text_active";
    /**
     * Stored as TEXT not null, so the price is held as a string and has to be parsed before any
     * arithmetic.
     */
    public static final String PRODUCT_PRICE = "product_price";
    public static final String LICENSE_LEVEL = "license_level";
    public static final String AVAILABLE_FOR_PURCHASE = "available_for_purchase";
    public static final String LICENSE_EXPIRATION_DATE = "license_expiration_date";
    public static final String CANCELLED_DATE = "cancelled_date";
    public static final String CREATE_DATE = "create_date";
    public static final String UPDATE_DATE = "update_date";
    public static final String BOKU_SERVICE_ID = "boku_service_id";
    public static final String PRODUCT_BILLING = "product_billing";
    /**
     * The SQL name carries a _1 suffix that the constant name leaves out.
     */
    public static final String PROMO_TEXT = "promo_text_1";
    public static final String DISPLAY_SEQUENCE = "display_sequence";
    public static final String PROVIDER_ENABLED = "provider_enabled";
    /**
     * The SQL name is trial_period_ms, which is longer than the constant name.
     */
    public static final String TRIAL_PERIOD = "trial_period_ms";
    public static final String MMC_PURCHASE_REPORT = "mmc_purchase_report";

    /**
     * This column is nullable, unlike license_expiration_date and cancelled_date, which are
     * INTEGER not null.
     */
    public static final String LAST_PROVIDER_EXPIRATION = "last_provider_expiration";

    /**
     * Returns a new array on every call. product_id, license_id, type, duration, name, price,
     * level, available_for_purchase, product_billing and the four date columns are not null. The
     * descriptions, button texts, boku_service_id, promo text, display sequence, provider, trial,
     * purchase report and last provider expiration columns may be null.
     */
    public static Column[] getColumns()
    {
        return new Column[] {
            new Column(ID, ColumnType.INTEGER, "primary key autoincrement"),
            new Column(PRODUCT_ID, ColumnType.TEXT, "not null"),
            new Column(LICENSE_ID, ColumnType.TEXT, "not null"),
            new Column(LICENSE_TYPE, ColumnType.TEXT, "not null"),
            new Column(LICENSE_DURATION, ColumnType.TEXT, "not null"),
            new Column(LICENSE_NAME, ColumnType.TEXT, "not null"),
            new Column(SHORT_DESCRIPTION, ColumnType.TEXT, "null"),
            new Column(LONG_DESCRIPTION, ColumnType.TEXT, "null"),
            new Column(PURCHASE_BUTTON_TEXT_INACTIVE, ColumnType.TEXT, "null"),
            new Column(PURCHASE_BUTTON_TEXT_ACTIVE, ColumnType.TEXT, "null"),
            new Column(PRODUCT_PRICE, ColumnType.TEXT, "not null"),
            new Column(LICENSE_LEVEL, ColumnType.INTEGER, "not null"),
            new Column(AVAILABLE_FOR_PURCHASE, ColumnType.INTEGER, "not null"),
            new Column(LICENSE_EXPIRATION_DATE, ColumnType.INTEGER, "not null"),
            new Column(CANCELLED_DATE, ColumnType.INTEGER, "not null"),
            new Column(CREATE_DATE, ColumnType.INTEGER, "not null"),
            new Column(UPDATE_DATE, ColumnType.INTEGER, "not null"),
            new Column(BOKU_SERVICE_ID, ColumnType.TEXT, "null"),
            new Column(PRODUCT_BILLING, ColumnType.TEXT, "not null"),
            new Column(PROMO_TEXT, ColumnType.TEXT, "null"),
            new Column(DISPLAY_SEQUENCE, ColumnType.INTEGER, "null"),
            new Column(PROVIDER_ENABLED, ColumnType.INTEGER, "null"),
            new Column(TRIAL_PERIOD, ColumnType.INTEGER, "null"),
            new Column(MMC_PURCHASE_REPORT, ColumnType.INTEGER, "null"),

            new Column(LAST_PROVIDER_EXPIRATION, ColumnType.INTEGER, "null"),
        };
    }


    public LicensesTable() {
        super("licenses", getColumns());
    }

}
