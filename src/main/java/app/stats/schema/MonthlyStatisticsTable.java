/*
 * Defines the monthly_statistics table for UserStatisticsTable. Its 29 columns cover referer
 * domain, stat source, region, byte and request totals, request times, encrypted and non-encrypted
 * bytes, throttling, protection level, secured and unsecured session counts and DNS lookups.
 * getColumns builds the list fresh, the constructor passes it with the table name to the
 * superclass, and getIndexes returns null instead of statements.
 */
package app.stats.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;

/**
 * Extends UserStatisticsTable rather than TableSchema directly, and calls its constructor with a
 * table name and column array.
 */
public class MonthlyStatisticsTable extends UserStatisticsTable {

    /**
     * Several of these SQL names, such as requests_total, video_savings and dns_lookups, also
     * appear in DomainStatisticTable. They are redeclared here rather than referenced, so a rename
     * in one class does not carry over to the other.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_REFERER_DOMAIN = "referer_domain";
    public static final String COLUMN_STAT_SOURCE = "stat_source";
    public static final String COLUMN_OPTIMIZATION_LEVEL = "optimization_level";
    public static final String COLUMN_SERVER_REGION_HOST = "server_region_host";
    public static final String COLUMN_SERVER_REGION_PORT = "server_region_port";
    /**
     * bytes_from_cache_total and bytes_total are single totals here, whereas domain_statistic
     * keeps separate in and out counters.
     */
    public static final String COLUMN_BYTES_FROM_CACHE_TOTAL = "bytes_from_cache_total";
    public static final String COLUMN_BYTES_TOTAL = "bytes_total";
    public static final String COLUMN_CACHED_REQUEST_TIME = "cached_request_time";
    public static final String COLUMN_NON_CACHED_REQUEST_TIME = "non_cached_request_time";
    public static final String COLUMN_CONNECTION_TYPE = "connection_type";
    public static final String COLUMN_CREATE_DATE = "create_date";
    public static final String COLUMN_ORIGINAL_CONTENT_LENGTH_FROM_NETWORK = "original_content_length_from_network";
    public static final String COLUMN_COMPRESSED_CONTENT_LENGTH_FROM_NETWORK = "compressed_content_length_from_network";
    public static final String COLUMN_BYTES_OUT_ENCRPYTED = "bytes_out_encrypted";
    public static final String COLUMN_BYTES_IN_ENCRPYTED = "bytes_in_encrypted";
    public static final String COLUMN_BYTES_OUT_NON_ENCRPYTED = "bytes_out_non_encrypted";
    public static final String COLUMN_BYTES_IN_NON_ENCRPYTED = "bytes_in_non_encrypted";
    public static final String COLUMN_REQUESTS_THROTTLED = "requests_throttled";
    public static final String COLUMN_VIDEO_SAVINGS = "video_savings";
    public static final String COLUMN_VIDEO_THROTTLE_RATE = "video_throttle_rate";
    public static final String COLUMN_REQUESTS_TOTAL = "requests_total";
    public static final String COLUMN_REQUESTS_BLOCKED = "requests_blocked";
    public static final String COLUMN_PROTECTION_LEVEL = "protection_level";
    public static final String COLUMN_SECURED_WIFI_SESSION_COUNT = "secured_wifi_session_count";
    public static final String COLUMN_UNSECURED_WIFI_SESSION_COUNT = "unsecured_wifi_session_count";
    /**
     * Declared not null here, unlike the nullable active_network column in domain_statistic.
     */
    public static final String COLUMN_ACTIVE_NETWORK = "active_network";
    /**
     * The constant name ends in _COUNT, but the SQL name is doubletap_winners, the same name as
     * the domain_statistic column.
     */
    public static final String COLUMN_DOUBLETAP_WINNERS_COUNT = "doubletap_winners";
    public static final String COLUMN_DNS_LOOKUPS = "dns_lookups";

    /**
     * Builds a new array on every call. Only server_region_host, connection_type and
     * video_throttle_rate are nullable. The list places protection_level before requests_total and
     * requests_blocked, which differs from the order of the constant declarations.
     */
    public static Column[] getColumns() {
        return new Column[] {
            new Column(COLUMN_ID, ColumnType.INTEGER, "primary key autoincrement"),
            new Column(COLUMN_REFERER_DOMAIN, ColumnType.TEXT, "not null"),
            new Column(COLUMN_STAT_SOURCE, ColumnType.TEXT, "not null"),
            new Column(COLUMN_OPTIMIZATION_LEVEL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_SERVER_REGION_HOST, ColumnType.TEXT, "null"),
            new Column(COLUMN_SERVER_REGION_PORT, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_FROM_CACHE_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_CACHED_REQUEST_TIME, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_NON_CACHED_REQUEST_TIME, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_CONNECTION_TYPE, ColumnType.INTEGER, "null"),
            new Column(COLUMN_CREATE_DATE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_ORIGINAL_CONTENT_LENGTH_FROM_NETWORK, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_COMPRESSED_CONTENT_LENGTH_FROM_NETWORK, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_OUT_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_IN_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_OUT_NON_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_IN_NON_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_REQUESTS_THROTTLED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_VIDEO_SAVINGS, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_VIDEO_THROTTLE_RATE, ColumnType.INTEGER, "null"),
            new Column(COLUMN_PROTECTION_LEVEL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_REQUESTS_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_REQUESTS_BLOCKED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_SECURED_WIFI_SESSION_COUNT, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_UNSECURED_WIFI_SESSION_COUNT, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_ACTIVE_NETWORK, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_DOUBLETAP_WINNERS_COUNT, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_DNS_LOOKUPS, ColumnType.INTEGER, "not null"),
        };
    }

    public MonthlyStatisticsTable() {
        super("monthly_statistics", getColumns());
    }

    // This table has no indexes
    @Override
    public String[] getIndexes() {
        // Callers of getIndexes must cope with a null array from this table, not just an empty
        // one.
        return null;
    }
}
