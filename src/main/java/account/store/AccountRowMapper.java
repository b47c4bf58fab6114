/*
 * Maps one database row to an account whose id comes from the uid column. Each optional column is
 * copied only when it exists and is not NULL, so absent ones keep the field defaults, such as
 * cacheMax 500 and enabled true. Integer flag columns read as true for any nonzero value.
 */
package account.store;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;

import java.sql.SQLException;

public class AccountRowMapper implements RowMapper {
    /**
     * A column counts only if the row has it and its value is not NULL.
     */
    public static boolean hasColumn(final RowReader rdr, final String columnName) throws SQLException {
        return rdr.hasColumn(columnName) && !rdr.isNull(columnName);
    }

    @Override public Object mapRow(final RowReader rdr) throws SQLException {
        // The uid column is read without a presence check, unlike every column after it.
        final Account2 account = new Account2(rdr.getInt(rdr.findColumn("uid")));

        if (hasColumn(rdr, "oid")) {
            rdr.getLong(rdr.findColumn("oid"));
        }
        if (hasColumn(rdr, "url")) {
            account.url = rdr.getString(rdr.findColumn("url"));
        }
        if (hasColumn(rdr, "cache_max")) {
            account.cacheMax = rdr.getInt(rdr.findColumn("cache_max"));
        }
        if (hasColumn(rdr, "enabled")) {
            account.setEnabled(rdr.getInt(rdr.findColumn("enabled")) != 0);
        }
        if (hasColumn(rdr, "app_type")) {
            account.appType = rdr.getString(rdr.findColumn("app_type"));
        }
        if (hasColumn(rdr, "app_type_force")) {
            account.forcedAppType = rdr.getString(rdr.findColumn("app_type_force"));
        }
        if (hasColumn(rdr, "site_config_oid")) {
            account.setSiteConfigOid(rdr.getLong(rdr.findColumn("site_config_oid")));
        }
        if (hasColumn(rdr, "server_oid")) {
            account.setServerOid(rdr.getLong(rdr.findColumn("server_oid")));
        }
        if (hasColumn(rdr, "cache_size")) {
            account.setCacheSize(rdr.getLong(rdr.findColumn("cache_size")));
        }
        // Read after site_config_oid and server_oid, whose setters force mmcConfirmed to true, so
        // a stored value here overrides them. Without this column, an account with either oid
        // stays confirmed.
        if (hasColumn(rdr, "mmc_confirmed")) {
            account.setMmcConfirmed(rdr.getInt(rdr.findColumn("mmc_confirmed")) != 0);
        }
        if (hasColumn(rdr, "site_config_url")) {
            account.siteConfigUrl = rdr.getString(rdr.findColumn("site_config_url"));
        }
        if (hasColumn(rdr, "is_template")) {
            account.isTemplate = rdr.getInt(rdr.findColumn("is_template")) != 0;
        }
        if (hasColumn(rdr, "template_uid")) {
            account.templateUid = rdr.getInt(rdr.findColumn("template_uid"));
        }
        if (hasColumn(rdr, "is_url_regex")) {
            account.urlRegex = rdr.getInt(rdr.findColumn("is_url_regex")) != 0;
        }

        return account;
    }
}
