/*
 * Reads and writes rows of the licenses table and turns them into License objects. The constructor
 * captures the table's column names once, and every SELECT here lists exactly those columns,
 * ordered by display_sequence, before handing each row to LicenseRowMapper. updateLicense only
 * rewrites a row that already exists, matched on product_id and license_id, and keeps a stored
 * provider expiration when the incoming license has none. insertLicense creates rows from raw
 * values instead. Values go out through RowValues, which pairs each column name with its Java type
 * and value, and the mapper reverses those encodings when reading.
 */
package app.agent.db.mapping;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;

import app.license.License;
import app.license.License.PendingAction;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import f.g.q.j.database.SettingStore;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;
import app.db.schema.Column;
import app.stats.schema.LicensesTable;
import app.util.StringUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class LicenseDao extends AbstractSqlDao implements SettingStore {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(LicenseDao.class.getName());

    /**
     * Column names in the order LicensesTable.getColumns() yields them. Each SELECT list here is
     * these names joined with ", ", so a column added to the table definition is fetched
     * automatically but reaches a License only if the mapper also checks that name.
     */
    public final String[] columnNames;
    /**
     * Handed to every LicenseRowMapper this class creates, which reads the billing grace period
     * from it for each License it builds.
     */
    public final PreferencesApi preferences;

    public LicenseDao(final ConnectionProvider connection, final PreferencesApi preferences) {
        super(connection);

        final List<String> columnNamesList = new LinkedList<>();
        for (final Column column : LicensesTable.getColumns()) {
            columnNamesList.add(column.name);
        }
        // Turned into a fixed array once, so each query joins the same list without walking the
        // table definition again.
        this.columnNames = columnNamesList.toArray(new String[0]);
        this.preferences = preferences;
    }

    /**
     * Returns the row count that connection.update reports. Returns 0 without writing anything
     * when no row matches productId and licenseId, so it never inserts. licenseType, price,
     * billingMethod, createDate and updateDate must be non-null, because toString or getTime is
     * called on each of them. The passed license may be changed, because its lastExpirationDate
     * can be filled from the stored row.
     */
    public int updateLicense(final License license) throws SQLException {
        // The same two parameters bind both the lookup and the final UPDATE's WHERE clause, in the
        // order product_id then license_id.
        final String[] args = {license.productId, license.licenseId};
        final String sql = "SELECT " + StringUtils.join(columnNames, ", ") + " FROM " + "licenses" + " WHERE "
                + "product_id = ? AND license_id= ? " + " ORDER BY " + "display_sequence";

        // The existing row is read in full through the mapper only to see whether it exists and
        // what its last_provider_expiration is. If several rows matched, queryFirst takes the
        // first one in display_sequence order.
        License existingLicense = (License) connection.queryFirst(sql, args, new LicenseRowMapper(preferences), false);
        if (existingLicense == null) {
            return 0;
        }

        // Keep the stored provider expiration when the incoming license carries none
        if (existingLicense.lastExpirationDate != 0) {
            LOG.warn("BP verify: {} existing DB date: ", existingLicense.serviceId, existingLicense.lastExpirationDate);
            // Example: a stored 5000 with an incoming 0 gives the incoming license 5000 before it
            // is written back. An incoming 6000 is kept as is, and a stored 0 leaves any incoming
            // value untouched.
            if (license.lastExpirationDate == 0) {
                LOG.warn("BP verify: set incoming verified date: {}", license.lastExpirationDate);
                license.lastExpirationDate = existingLicense.lastExpirationDate;
            }
        }
        // Every listed column is rewritten from the license, so a field left at its default on the
        // object overwrites the stored value. mmc_purchase_report and provider_enabled are not in
        // this map, so this update does not set them.
        final RowValues values = new RowValues();
        values.types.put("product_id", String.class);
        values.values.put("product_id", license.productId);
        values.types.put("license_id", String.class);
        values.values.put("license_id", license.licenseId);
        values.types.put("license_type", String.class);
        values.values.put("license_type", license.licenseType.toString());
        values.types.put("license_duration", String.class);
        values.values.put("license_duration", license.licenseDuration);
        values.types.put("license_name", String.class);
        values.values.put("license_name", license.licenseName);
        values.types.put("short_description", String.class);
        values.values.put("short_description", license.shortDescription);
        values.types.put("long_description", String.class);
        values.values.put("long_description", license.longDescription);
        values.types.put("purchase_button_text_inactive", String.class);
        values.values.put("purchase_button_text_inactive", license.purchaseButtonTextInactive);
        values.types.put("purchase_button_text_active", String.class);
        values.values.put("purchase_button_text_active", license.purchaseButtonTextActive);
        values.types.put("product_price", String.class);
        // The price is kept as text. BigDecimal.toString keeps the scale, so 9.90 is stored as
        // "9.90" and new BigDecimal in the mapper reads it back with the same scale.
        values.values.put("product_price", license.price.toString());
        values.types.put("license_level", Integer.class);
        values.values.put("license_level", license.level);
        values.types.put("available_for_purchase", Long.class);
        // Booleans are stored as 1 or 0, and the mapper treats only exactly 1 as true.
        values.values.put("available_for_purchase", license.availableForPurchase ? 1L : 0L);
        values.types.put("license_expiration_date", Long.class);
        values.values.put("license_expiration_date", license.expirationDate);
        values.types.put("cancelled_date", Long.class);
        values.values.put("cancelled_date", license.cancelledDate);
        values.types.put("create_date", Long.class);
        // Dates are stored as epoch milliseconds from getTime and rebuilt with new Date(long) when
        // read.
        values.values.put("create_date", license.createDate.getTime());
        values.types.put("update_date", Long.class);
        values.values.put("update_date", license.updateDate.getTime());
        values.types.put("boku_service_id", String.class);
        values.values.put("boku_service_id", license.serviceId);
        values.types.put("product_billing", String.class);
        values.values.put("product_billing", license.billingMethod.toString());
        values.types.put("promo_text_1", String.class);
        values.values.put("promo_text_1", license.promoText01);
        values.types.put("display_sequence", Integer.class);
        values.values.put("display_sequence", license.displaySequence);
        values.types.put("trial_period_ms", Long.class);
        values.values.put("trial_period_ms", license.trialPeriodMs);
        values.types.put("last_provider_expiration", Long.class);
        values.values.put("last_provider_expiration", license.lastExpirationDate);
        // This WHERE text matches the lookup's conditions and reuses args, so the row checked
        // above is the one updated.
        return connection.update("licenses", values, "product_id = ? AND license_id= ? ", args);
    }

    /**
     * Adds a licenses row from raw column values without checking for an existing product_id and
     * license_id pair. licenseType and productBilling must be constant names of LicenseType and
     * ProductBillingMethod, because LicenseRowMapper reads them back with valueOf, which throws
     * IllegalArgumentException on any other text. productPrice must parse as a BigDecimal for the
     * same reason. All date arguments are epoch milliseconds.
     */
    public void insertLicense(final String productId, final String licenseId,
                              final String licenseType, final String licenseDuration,
                              final String licenseName, final String shortDesc,
                              final String longDesc, final String purchaseButtonInactiveText,
                              final String purchaseButtonActiveText, final String productPrice,
                              final int licenseLevel, final boolean forPurchase, final long licenseExpirationDate,
                              final long cancelledDate, final long createDate, final long updateDate,
                              final String bokuServiceId, final String productBilling,
                              final String promoText, final int displaySequence, final long trialPeriodMs) throws SQLException {

        final RowValues values = new RowValues();
        values.types.put("product_id", String.class);
        values.values.put("product_id", productId);
        values.types.put("license_id", String.class);
        values.values.put("license_id", licenseId);
        values.types.put("license_type", String.class);
        values.values.put("license_type", licenseType);
        values.types.put("license_duration", String.class);
        values.values.put("license_duration", licenseDuration);
        values.types.put("license_name", String.class);
        values.values.put("license_name", licenseName);
        values.types.put("short_description", String.class);
        values.values.put("short_description", shortDesc);
        values.types.put("long_description", String.class);
        values.values.put("long_description", longDesc);
        values.types.put("purchase_button_text_inactive", String.class);
        values.values.put("purchase_button_text_inactive", purchaseButtonInactiveText);
        values.types.put("purchase_button_text_active", String.class);
        values.values.put("purchase_button_text_active", purchaseButtonActiveText);
        values.types.put("product_price", String.class);
        values.values.put("product_price", productPrice);
        values.types.put("license_level", Integer.class);
        values.values.put("license_level", licenseLevel);
        values.types.put("available_for_purchase", Long.class);
        values.values.put("available_for_purchase", forPurchase ? 1L : 0L);
        values.types.put("license_expiration_date", Long.class);
        values.values.put("license_expiration_date", licenseExpirationDate);
        values.types.put("cancelled_date", Long.class);
        values.values.put("cancelled_date", cancelledDate);
        values.types.put("create_date", Long.class);
        values.values.put("create_date", createDate);
        values.types.put("update_date", Long.class);
        values.values.put("update_date", updateDate);
        values.types.put("boku_service_id", String.class);
        values.values.put("boku_service_id", bokuServiceId);
        values.types.put("product_billing", String.class);
        values.values.put("product_billing", productBilling);
        values.types.put("promo_text_1", String.class);
        values.values.put("promo_text_1", promoText);
        values.types.put("display_sequence", Integer.class);
        values.values.put("display_sequence", displaySequence);
        values.types.put("trial_period_ms", Long.class);
        values.values.put("trial_period_ms", trialPeriodMs);
        // Every new row starts with 0 here, which the mapper turns into PendingAction.values()[0],
        // the first constant. No last_provider_expiration value is given by this method.
        values.types.put("mmc_purchase_report", Integer.class);
        values.values.put("mmc_purchase_report", 0);

        connection.insert("licenses", values);
    }

    /**
     * Returns every license sorted by display_sequence. The null argument array means the query
     * has no bound parameters.
     */
    public List<License> findAllLicenses() throws SQLException {
        final StringBuilder sqlBuf = new StringBuilder("SELECT ");
        sqlBuf.append(StringUtils.join(columnNames, ", ")).append(" FROM ").append("licenses").append(" ORDER BY ");
        sqlBuf.append("display_sequence");

        return connection.queryList(sqlBuf.toString(), null, new LicenseRowMapper(preferences), false);
    }

    /**
     * Uses the same column list and ordering as findAllLicenses, limited to one product. The
     * product id is bound as a parameter rather than joined into the SQL text.
     */
    public List<License> findLicensesByProduct(final String productId) throws SQLException {
        String sql = new StringBuilder("SELECT ")
                .append(StringUtils.join(columnNames, ", "))
                .append(" FROM ")
                .append("licenses")
                .toString();
        sql = sql + " WHERE product_id = ? ORDER BY display_sequence";

        return connection.queryList(sql, new String[] { productId }, new LicenseRowMapper(preferences), false);
    }

    /**
     * Builds one License per row and sets a field only when its column is present. A partial
     * column list therefore leaves the other fields at whatever the License constructor gave them.
     */
    public static class LicenseRowMapper implements RowMapper {

        public final PreferencesApi settings;

        public LicenseRowMapper(final PreferencesApi settings) {
            this.settings = settings;
        }

        @Override
        public Object mapRow(final RowReader reader) throws SQLException {
            // The grace period is read from preferences again for each row, so a changed setting
            // applies to every row mapped after the change.
            final License licence = new License(settings.getLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS));

            if (reader.hasColumn("product_id")) {
                licence.productId = reader.getStringByName("product_id");
            }
            if (reader.hasColumn("license_id")) {
                licence.licenseId = reader.getStringByName("license_id");
            }
            if (reader.hasColumn("license_type")) {
                // valueOf throws IllegalArgumentException for text that is not a LicenseType
                // constant name, and NullPointerException if the column holds null.
                licence.licenseType = LicenseType.valueOf(reader.getStringByName("license_type"));
            }
            if (reader.hasColumn("license_duration")) {
                licence.licenseDuration = reader.getStringByName("license_duration");
            }
            if (reader.hasColumn("license_name")) {
                licence.licenseName = reader.getStringByName("license_name");
            }
            if (reader.hasColumn("short_description")) {
                licence.shortDescription = reader.getStringByName("short_description");
            }
            if (reader.hasColumn("long_description")) {
                licence.longDescription = reader.getStringByName("long_description");
            }
            if (reader.hasColumn("purchase_button_text_inactive")) {
                licence.purchaseButtonTextInactive = reader.getStringByName("purchase_button_text_inactive");
            }
            if (reader.hasColumn("purchase_button_text_active")) {
                licence.purchaseButtonTextActive = reader.getStringByName("purchase_button_text_active");
            }
            if (reader.hasColumn("product_price")) {
                // new BigDecimal throws NumberFormatException when the stored text is not a valid
                // number.
                licence.price = new BigDecimal(reader.getStringByName("product_price"));
            }
            if (reader.hasColumn("license_level")) {
                licence.level = reader.getIntByName("license_level");
            }
            if (reader.hasColumn("available_for_purchase")) {
                // Only 1 counts as true; 0, 2 or any other value gives false.
                licence.availableForPurchase = reader.getLongByName("available_for_purchase") == 1;
            }
            if (reader.hasColumn("license_expiration_date")) {
                licence.setExpirationDate(reader.getLongByName("license_expiration_date"), false);
            }
            if (reader.hasColumn("cancelled_date")) {
                licence.cancelledDate = reader.getLongByName("cancelled_date");
            }
            if (reader.hasColumn("create_date")) {
                licence.createDate = new Date(reader.getLongByName("create_date"));
            }
            if (reader.hasColumn("update_date")) {
                licence.updateDate = new Date(reader.getLongByName("update_date"));
            }
            if (reader.hasColumn("boku_service_id")) {
                licence.serviceId = reader.getStringByName("boku_service_id");
            }
            if (reader.hasColumn("product_billing")) {
                // Same rule as license_type: the text must be an exact ProductBillingMethod
                // constant name, or valueOf throws.
                licence.billingMethod = ProductBillingMethod.valueOf(reader.getStringByName("product_billing"));
            }
            if (reader.hasColumn("promo_text_1")) {
                licence.promoText01 = reader.getStringByName("promo_text_1");
            }
            if (reader.hasColumn("display_sequence")) {
                licence.displaySequence = reader.getIntByName("display_sequence");
            }
            // provider_enabled is read only if the query returned it, and neither updateLicense
            // nor insertLicense writes it.
            if (reader.hasColumn("provider_enabled")) {
                licence.availableOnDevice = reader.getLongByName("provider_enabled") == 1;
            }
            if (reader.hasColumn("trial_period_ms")) {
                licence.trialPeriodMs = reader.getLongByName("trial_period_ms");
            }
            if (reader.hasColumn("mmc_purchase_report")) {
                // The stored integer is an ordinal into PendingAction.values(), so 0 selects the
                // first constant. A negative value, or one at or past the constant count, throws
                // ArrayIndexOutOfBoundsException.
                licence.pendingAction = PendingAction.values()[reader.getIntByName("mmc_purchase_report")];
            }
            if (reader.hasColumn("last_provider_expiration")) {
                licence.lastExpirationDate = reader.getLongByName("last_provider_expiration");
            }

            return licence;
        }
    }
}
