package app.stats.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

/**
 * Wi-Fi session counts per SSID and day, secured and unsecured, with the boosted and dead-zone
 * counts and the time they were posted to the console.
 */
public class WifiSessionCountTable extends TableSchema {
    public static final String TABLE_NAME = "wifi_session_count";

    /**
     * Date and ssid are indexed separately, so lookups by either are served. Both statements spell
     * out the table name, so keep them in step with TABLE_NAME.
     */
    public static final String[] indexStatements = new String[] {
        "create index idx_wifi_session_count_date on wifi_session_count(date)",
        "create index idx_wifi_session_count_ssid on wifi_session_count(ssid)",
    };

    public static Column[] buildColumns() {
        // Only ssid and date must be given on insert; every count and both posting fields default
        // to 0. A new array is built on each call.
        return new Column[] {
            new Column("_id", ColumnType.INTEGER, "primary key autoincrement"),
            new Column("ssid", ColumnType.TEXT, "not null"),
            new Column("date", ColumnType.INTEGER, "not null"),
            new Column("secured_count", ColumnType.INTEGER, "not null default 0"),
            new Column("unsecured_count", ColumnType.INTEGER, "not null default 0"),
            new Column("posted_to_mmc", ColumnType.INTEGER, "not null default 0"),
            new Column("attempt_post_to_mmc_date", ColumnType.INTEGER, "not null default 0"),
            new Column("protected_boosted_count", ColumnType.INTEGER, "not null default 0"),
            new Column("unprotected_boosted_count", ColumnType.INTEGER, "not null default 0"),
            new Column("boosted_session_state", ColumnType.INTEGER, "not null default 0"),
            new Column("protected_deadzone_count", ColumnType.INTEGER, "not null default 0"),
            new Column("unprotected_deadzone_count", ColumnType.INTEGER, "not null default 0"),
            new Column("protected_deadzone_accelerated_count", ColumnType.INTEGER, "not null default 0"),
            new Column("unprotected_deadzone_accelerated_count", ColumnType.INTEGER, "not null default 0"),
        };
    }

    public WifiSessionCountTable() {
        super(TABLE_NAME, buildColumns());
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}
