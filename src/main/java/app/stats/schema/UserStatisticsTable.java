package app.stats.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

/**
 * Per-period traffic totals, one row per source, referrer and connection; the monthly rollup uses
 * the same columns under its own table name.
 */
public class UserStatisticsTable extends TableSchema {
    /**
     * The index statements below spell this name out, so renaming the table means changing them
     * too.
     */
    public static final String TABLE_NAME = "user_statistics";

    /**
     * getIndexes returns these for every instance, including one built with another table name,
     * and they always name user_statistics.
     */
    public static final String[] indexStatements = new String[] {
        "create index idx_user_statistics_create_date on user_statistics(create_date)",
    };

    public static Column[] getColumns() {
        // A new array is built on each call, so a caller may change its copy. Columns marked not
        // null with no default must be given on every insert; those with default 0 may be left
        // out.
        return new Column[] {
            new Column("_id", ColumnType.INTEGER, "primary key autoincrement"),
            new Column("referer_domain", ColumnType.TEXT, "not null"),
            new Column("stat_source", ColumnType.TEXT, "not null"),
            new Column("optimization_level", ColumnType.INTEGER, "not null"),
            new Column("server_region_host", ColumnType.TEXT, "null"),
            new Column("server_region_port", ColumnType.INTEGER, "not null"),
            new Column("bytes_from_cache_total", ColumnType.INTEGER, "not null"),
            new Column("bytes_total", ColumnType.INTEGER, "not null"),
            new Column("cached_request_time", ColumnType.INTEGER, "not null"),
            new Column("non_cached_request_time", ColumnType.INTEGER, "not null"),
            new Column("connection_type", ColumnType.INTEGER, "null"),
            new Column("create_date", ColumnType.INTEGER, "not null"),
            new Column("original_content_length_from_network", ColumnType.INTEGER, "not null"),
            new Column("compressed_content_length_from_network", ColumnType.INTEGER, "not null"),
            new Column("bytes_out_encrypted", ColumnType.INTEGER, "not null"),
            new Column("bytes_in_encrypted", ColumnType.INTEGER, "not null"),
            new Column("bytes_out_non_encrypted", ColumnType.INTEGER, "not null"),
            new Column("bytes_in_non_encrypted", ColumnType.INTEGER, "not null"),
            new Column("requests_throttled", ColumnType.INTEGER, "not null"),
            new Column("video_savings", ColumnType.INTEGER, "not null"),
            new Column("video_throttle_rate", ColumnType.INTEGER, "null"),
            new Column("protection_level", ColumnType.INTEGER, "not null default 0"),
            new Column("requests_total", ColumnType.INTEGER, "not null default 0"),
            new Column("requests_blocked", ColumnType.INTEGER, "not null default 0"),
            new Column("secured_wifi_session_count", ColumnType.INTEGER, "not null default 0"),
            new Column("unsecured_wifi_session_count", ColumnType.INTEGER, "not null default 0"),
            new Column("active_network", ColumnType.INTEGER, "not null default 0"),
            new Column("doubletap_winners", ColumnType.INTEGER, "not null default 0"),
            new Column("dns_lookups", ColumnType.INTEGER, "not null default 0"),
        };
    }

    public UserStatisticsTable() {
        this(TABLE_NAME, getColumns());
    }

    /**
     * Used with another name so the rollup gets these columns under its own table.
     */
    public UserStatisticsTable(String tableName, Column[] columns) {
        super(tableName, columns);
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}
