/*
 * Defines the domain_statistic table: a wide per-domain row of counters, many of them paired with
 * a last_post_ twin, plus dates, connection details and network fields, all stored as INTEGER or
 * TEXT. The no-arg constructor hands TABLE_NAME and getColumns to TableSchema, and getIndexes
 * supplies three CREATE INDEX statements. SUMMARY_COLUMNS and SUMMARY_QUERY give a ready-made
 * aggregate that folds all rows of a domain into one and returns the domains with the most
 * cachable inbound bytes first.
 */
package app.stats.schema;

import app.util.StringUtils;
import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

/**
 * The COLUMN_ constants and the query strings are static, so they work without an instance. An
 * instance only carries a table name and column list into TableSchema and exposes INDEXES.
 */
public class DomainStatisticTable extends TableSchema {

    /**
     * Each COLUMN_ value is the exact SQL name used by getColumns. INDEXES and the sum(...)
     * entries in SUMMARY_COLUMNS spell names as literals rather than concatenating these
     * constants, so renaming a value here means editing those strings as well.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DOMAIN = "domain";
    public static final String COLUMN_STAT_SOURCE = "stat_source";
    public static final String COLUMN_STAT_SOURCE_NAME = "stat_source_name";
    public static final String COLUMN_CONNECTION_TYPE = "connection_type";
    /**
     * The SQL name is connection_sub_type, with an underscore that the constant name lacks, so any
     * SQL typed by hand must use that spelling.
     */
    public static final String COLUMN_CONNECTION_SUBTYPE = "connection_sub_type";
    public static final String COLUMN_IS_TUNNELLED = "is_tunnelled";
    public static final String COLUMN_OPERATING_MODE = "operating_mode";
    public static final String COLUMN_IS_DOMAIN_CACHED = "is_domain_cached";
    public static final String COLUMN_OPTIMIZATION_LEVEL = "optimization_level";
    public static final String COLUMN_SERVER_REGION_HOST = "server_region_host";
    public static final String COLUMN_SERVER_REGION_PORT = "server_region_port";
    public static final String COLUMN_BYTES_IN_TOTAL = "bytes_in_total";
    /**
     * SUMMARY_QUERY ranks domains by the sum of this column, yet the column is not among
     * SUMMARY_COLUMNS. Callers therefore get the ordering but not the value it was ordered by.
     */
    public static final String COLUMN_BYTES_IN_CACHABLE = "bytes_in_cachable";
    public static final String COLUMN_BYTES_OUT_TOTAL = "bytes_out_total";
    public static final String COLUMN_BYTES_OUT_CACHABLE = "bytes_out_cachable";
    public static final String COLUMN_BYTES_OUT_FROM_CACHE = "bytes_out_from_cache";
    public static final String COLUMN_BYTES_IN_FROM_CACHE = "bytes_in_from_cache";
    public static final String COLUMN_REQUESTS_TOTAL = "requests_total";
    public static final String COLUMN_REQUESTS_BLOCKED = "requests_blocked";
    public static final String COLUMN_REQUESTS_CACHABLE = "requests_cachable";
    public static final String COLUMN_RESPONSES_CHUNKED_PROCESSED = "responses_chunked_processed";
    /**
     * The SQL name adds from_network, which the constant name leaves out; its last_post_ twin
     * follows the same pattern.
     */
    public static final String COLUMN_BYTES_IN_NETWORK_CHUNKED_PROCESSED = "bytes_in_from_network_chunked_processed";
    public static final String COLUMN_OPEN_CONNECTIONS_COUNT = "open_connections_count";
    public static final String COLUMN_OPEN_CONNECTIONS_DURATION = "open_connections_duration";
    public static final String COLUMN_REQUESTS_SERVED_FROM_CACHE = "requests_served_from_cache";
    public static final String COLUMN_DURATION_MILLIS = "duration_millis";
    public static final String COLUMN_DURATION_MILLIS_FROM_CACHE = "duration_millis_from_cache";
    public static final String COLUMN_VIDEO_THROTTLE_RATE = "video_throttle_rate";
    /**
     * The last_post_ constants from here through last_post_duration_millis_from_cache repeat the
     * counters above in the same order, with two gaps. video_throttle_rate has no twin, and the
     * twin of requests_blocked is declared separately near the end. Adding a counter that needs a
     * twin means adding both constants and both columns.
     */
    public static final String COLUMN_LAST_POST_BYTES_IN_TOTAL = "last_post_bytes_in_total";
    public static final String COLUMN_LAST_POST_BYTES_IN_CACHABLE = "last_post_bytes_in_cachable";
    public static final String COLUMN_LAST_POST_BYTES_OUT_TOTAL = "last_post_bytes_out_total";
    public static final String COLUMN_LAST_POST_BYTES_OUT_CACHABLE = "last_post_bytes_out_cachable";
    public static final String COLUMN_LAST_POST_BYTES_OUT_FROM_CACHE = "last_post_bytes_out_from_cache";
    public static final String COLUMN_LAST_POST_BYTES_IN_FROM_CACHE = "last_post_bytes_in_from_cache";
    public static final String COLUMN_LAST_POST_REQUESTS_TOTAL = "last_post_requests_total";
    public static final String COLUMN_LAST_POST_REQUESTS_CACHABLE = "last_post_requests_cachable";
    public static final String COLUMN_LAST_POST_RESPONSES_CHUNKED_PROCESSED = "last_post_responses_chunked_processed";
    public static final String COLUMN_LAST_POST_BYTES_IN_NETWORK_CHUNKED_PROCESSED = "last_post_bytes_in_from_network_chunked_processed";
    public static final String COLUMN_LAST_POST_OPEN_CONNECTIONS_COUNT = "last_post_open_connections_count";
    public static final String COLUMN_LAST_POST_OPEN_CONNECTIONS_DURATION = "last_post_open_connections_duration";
    public static final String COLUMN_LAST_POST_REQUESTS_SERVED_FROM_CACHE = "last_post_requests_served_from_cache";
    public static final String COLUMN_LAST_POST_DURATION_MILLIS = "last_post_duration_millis";
    public static final String COLUMN_LAST_POST_DURATION_MILLIS_FROM_CACHE = "last_post_duration_millis_from_cache";
    public static final String COLUMN_CREATE_DATE = "create_date";
    /**
     * The summary reports max(update_date) for each domain, the newest value among that domain's
     * rows; INDEXES also gives this column its own index.
     */
    public static final String COLUMN_UPDATE_DATE = "update_date";
    public static final String COLUMN_POST_TO_MMC_DATE = "post_to_mmc_date";
    public static final String COLUMN_ATTEMPT_POST_TO_MMC_DATE = "attempt_post_to_mmc_date";
    /**
     * The four compression columns are INTEGER not null, and their last_post_ twins follow them as
     * a block in the same order.
     */
    public static final String COLUMN_ORIGINAL_CONTENT_LENGTH_FROM_NETWORK = "original_content_length_from_network";
    public static final String COLUMN_COMPRESSED_CONTENT_LENGTH_FROM_NETWORK = "compressed_content_length_from_network";
    public static final String COLUMN_COMPRESSED_REQUESTS_TOTAL = "compressed_requests_total";
    public static final String COLUMN_COMPRESSED_REQUESTS_LARGER_THAN_ORIGINAL = "compressed_requests_larger_than_original";
    public static final String COLUMN_LAST_POST_ORIGINAL_CONTENT_LENGTH_FROM_NETWORK = "last_post_original_content_length_from_network";
    public static final String COLUMN_LAST_POST_COMPRESSED_CONTENT_LENGTH_FROM_NETWORK = "last_post_compressed_content_length_from_network";
    public static final String COLUMN_LAST_POST_COMPRESSED_REQUESTS_TOTAL = "last_post_compressed_requests_total";
    public static final String COLUMN_LAST_POST_COMPRESSED_REQUESTS_LARGER_THAN_ORIGINAL = "last_post_compressed_requests_larger_than_original";
    public static final String COLUMN_BYTES_OUT_ENCRPYTED = "bytes_out_encrypted";
    public static final String COLUMN_BYTES_IN_ENCRPYTED = "bytes_in_encrypted";
    public static final String COLUMN_BYTES_OUT_NON_ENCRPYTED = "bytes_out_non_encrypted";
    public static final String COLUMN_BYTES_IN_NON_ENCRPYTED = "bytes_in_non_encrypted";
    public static final String COLUMN_LAST_POST_BYTES_OUT_ENCRPYTED = "last_post_bytes_out_encrypted";
    public static final String COLUMN_LAST_POST_BYTES_IN_ENCRPYTED = "last_post_bytes_in_encrypted";
    public static final String COLUMN_LAST_POST_BYTES_OUT_NON_ENCRPYTED = "last_post_bytes_out_non_encrypted";
    public static final String COLUMN_LAST_POST_BYTES_IN_NON_ENCRPYTED = "last_post_bytes_in_non_encrypted";
    /**
     * requests_throttled and video_savings are not null and have twins, whereas
     * video_throttle_rate, declared earlier, is nullable and has none.
     */
    public static final String COLUMN_REQUESTS_THROTTLED = "requests_throttled";
    public static final String COLUMN_VIDEO_SAVINGS = "video_savings";
    public static final String COLUMN_LAST_POST_REQUESTS_THROTTLED = "last_post_requests_throttled";
    public static final String COLUMN_LAST_POST_VIDEO_SAVINGS = "last_post_video_savings";

    public static final String COLUMN_PROTECTION_LEVEL = "protection_level";

    /**
     * From here on, each counter and its last_post_ twin are declared next to each other rather
     * than in separate blocks.
     */
    public static final String COLUMN_FORWARDED_REQUESTS_TOTAL = "forwarded_requests_total";
    public static final String COLUMN_LAST_POST_FORWARDED_REQUESTS_TOTAL = "last_post_forwarded_requests_total";
    public static final String COLUMN_NETWORK_ACCESS_POINT_ID = "network_access_point_id";
    /**
     * The SQL name is doubletapped_connections, which differs from the constant name and from the
     * doubletap_winners spelling below.
     */
    public static final String COLUMN_DOUBLETAP_CONNECTIONS = "doubletapped_connections";
    public static final String COLUMN_LAST_POST_DOUBLETAP_CONNECTIONS = "last_post_doubletapped_connections";
    /**
     * In this later group, active_network, doubletap_winners, its twin and signal_level are the
     * only nullable columns.
     */
    public static final String COLUMN_ACTIVE_NETWORK = "active_network";
    public static final String COLUMN_DOUBLETAP_WINNERS = "doubletap_winners";
    public static final String COLUMN_LAST_POST_DOUBLETAP_WINNERS = "last_post_doubletap_winners";
    public static final String COLUMN_SIGNAL_LEVEL = "signal_level";
    public static final String COLUMN_BOND_MODE = "bond_mode";
    public static final String COLUMN_LB_THRESHOLD_DIFF = "lb_threshold_diff";
    public static final String COLUMN_LAST_POST_LB_THRESHOLD_DIFF = "last_post_lb_threshold_diff";
    public static final String COLUMN_CONNECTIONS = "connections";
    public static final String COLUMN_LAST_POST_CONNECTIONS = "last_post_connections";
    public static final String COLUMN_DT_SWITCHES = "dt_switches";
    public static final String COLUMN_LAST_POST_DT_SWITCHES = "last_post_dt_switches";
    /**
     * This is the twin of requests_blocked, kept apart from the other last_post_ names; its column
     * likewise comes near the end of getColumns.
     */
    public static final String COLUMN_LAST_POST_REQUESTS_BLOCKED = "last_post_requests_blocked";
    /**
     * dns_lookups has no last_post_ twin.
     */
    public static final String COLUMN_DNS_LOOKUPS = "dns_lookups";
    /**
     * Used by the no-arg constructor and by SUMMARY_QUERY. The INDEXES statements repeat the same
     * name as a literal.
     */
    public static final String TABLE_NAME = "domain_statistic";

    /**
     * Three single-column indexes. The one on domain can serve the GROUP BY in SUMMARY_QUERY, and
     * the one on update_date can serve filters on that date.
     */
    public static final String[] INDEXES = new String[] {
        "create index idx_domain_statistic_domain on domain_statistic(domain)",
        "create index idx_domain_statistic_requests_cachable on domain_statistic(requests_cachable)",
        "create index idx_domain_statistic_update_date on domain_statistic(update_date)",
    };

    /**
     * The first entry is the bare grouping column; the rest aggregate over all rows of a domain.
     * Each alias reuses the source column's name, so code reading the result can look columns up
     * with the same COLUMN_ constants used for the table itself.
     */
    public static final String[] SUMMARY_COLUMNS = {
        DomainStatisticTable.COLUMN_DOMAIN,
        "sum(bytes_out_total) as bytes_out_total",
        "sum(bytes_in_total) as bytes_in_total",
        "sum(bytes_out_from_cache) as bytes_out_from_cache",
        "max(update_date) as update_date"
    };
    // Per-domain totals ordered by cachable bytes; the row limit is bound as the query argument.
    public static final String SUMMARY_QUERY = "SELECT " +
            StringUtils.join(DomainStatisticTable.SUMMARY_COLUMNS, ", ") +
            " FROM " + DomainStatisticTable.TABLE_NAME +
            " GROUP BY " + DomainStatisticTable.COLUMN_DOMAIN +
            " ORDER BY SUM(" + DomainStatisticTable.COLUMN_BYTES_IN_CACHABLE + ")" +
            " desc LIMIT ?";

    public enum BondingMode {
        WIFI_BONDING_DISABLED,
        WIFI_BONDING_ENABLED,
        DOUBLETAPPED_CELLULAR,
        LOADBALANCED_CELLULAR,
    }

    /**
     * Passes any name and column set straight to TableSchema. getIndexes still returns INDEXES,
     * whose statements name domain_statistic and its columns whatever name was given here.
     */
    public DomainStatisticTable(String tableName, Column[] columns) {
        super(tableName, columns);
    }

    /**
     * Builds a new array on every call, in the order the constants are declared; keeping the two
     * in step makes the list easy to check. _id is the autoincrement key, and every other column
     * carries an explicit null or not null constraint.
     */
    public static Column[] getColumns()
    {
        // The nullable columns are stat_source, stat_source_name, connection_type,
        // server_region_host, the two chunked-processing counters and their twins,
        // video_throttle_rate, active_network, doubletap_winners and its twin, and signal_level.
        // All others, including domain, connection_sub_type and operating_mode, are not null.
        return new Column[] {
            new Column(COLUMN_ID, ColumnType.INTEGER, "primary key autoincrement"),
            new Column(COLUMN_DOMAIN, ColumnType.TEXT, "not null"),
            new Column(COLUMN_STAT_SOURCE, ColumnType.TEXT, "null"),
            new Column(COLUMN_STAT_SOURCE_NAME, ColumnType.TEXT, "null"),
            new Column(COLUMN_CONNECTION_TYPE, ColumnType.INTEGER, "null"),
            new Column(COLUMN_CONNECTION_SUBTYPE, ColumnType.TEXT, "not null"),
            new Column(COLUMN_IS_TUNNELLED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_OPERATING_MODE, ColumnType.TEXT, "not null"),
            new Column(COLUMN_IS_DOMAIN_CACHED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_OPTIMIZATION_LEVEL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_SERVER_REGION_HOST, ColumnType.TEXT, "null"),
            new Column(COLUMN_SERVER_REGION_PORT, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_IN_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_IN_CACHABLE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_OUT_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_OUT_CACHABLE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_OUT_FROM_CACHE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_IN_FROM_CACHE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_REQUESTS_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_REQUESTS_BLOCKED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_REQUESTS_CACHABLE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_RESPONSES_CHUNKED_PROCESSED, ColumnType.INTEGER, "null"),
            new Column(COLUMN_BYTES_IN_NETWORK_CHUNKED_PROCESSED, ColumnType.INTEGER, "null"),
            new Column(COLUMN_OPEN_CONNECTIONS_COUNT, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_OPEN_CONNECTIONS_DURATION, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_REQUESTS_SERVED_FROM_CACHE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_DURATION_MILLIS, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_DURATION_MILLIS_FROM_CACHE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_VIDEO_THROTTLE_RATE, ColumnType.INTEGER, "null"),
            new Column(COLUMN_LAST_POST_BYTES_IN_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_BYTES_IN_CACHABLE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_BYTES_OUT_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_BYTES_OUT_CACHABLE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_BYTES_OUT_FROM_CACHE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_BYTES_IN_FROM_CACHE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_REQUESTS_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_REQUESTS_CACHABLE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_RESPONSES_CHUNKED_PROCESSED, ColumnType.INTEGER, "null"),
            new Column(COLUMN_LAST_POST_BYTES_IN_NETWORK_CHUNKED_PROCESSED, ColumnType.INTEGER, "null"),
            new Column(COLUMN_LAST_POST_OPEN_CONNECTIONS_COUNT, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_OPEN_CONNECTIONS_DURATION, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_REQUESTS_SERVED_FROM_CACHE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_DURATION_MILLIS, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_DURATION_MILLIS_FROM_CACHE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_CREATE_DATE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_UPDATE_DATE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_POST_TO_MMC_DATE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_ATTEMPT_POST_TO_MMC_DATE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_ORIGINAL_CONTENT_LENGTH_FROM_NETWORK, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_COMPRESSED_CONTENT_LENGTH_FROM_NETWORK, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_COMPRESSED_REQUESTS_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_COMPRESSED_REQUESTS_LARGER_THAN_ORIGINAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_ORIGINAL_CONTENT_LENGTH_FROM_NETWORK, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_COMPRESSED_CONTENT_LENGTH_FROM_NETWORK, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_COMPRESSED_REQUESTS_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_COMPRESSED_REQUESTS_LARGER_THAN_ORIGINAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_OUT_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_IN_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_OUT_NON_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_IN_NON_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_BYTES_OUT_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_BYTES_IN_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_BYTES_OUT_NON_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_BYTES_IN_NON_ENCRPYTED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_REQUESTS_THROTTLED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_VIDEO_SAVINGS, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_REQUESTS_THROTTLED, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_VIDEO_SAVINGS, ColumnType.INTEGER, "not null"),

            new Column(COLUMN_PROTECTION_LEVEL, ColumnType.INTEGER, "not null"),

            new Column(COLUMN_FORWARDED_REQUESTS_TOTAL, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_FORWARDED_REQUESTS_TOTAL, ColumnType.INTEGER, "not null"),

            new Column(COLUMN_NETWORK_ACCESS_POINT_ID, ColumnType.INTEGER, "not null"),

            new Column(COLUMN_DOUBLETAP_CONNECTIONS, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_DOUBLETAP_CONNECTIONS, ColumnType.INTEGER, "not null"),

            new Column(COLUMN_ACTIVE_NETWORK, ColumnType.INTEGER, "null"),

            new Column(COLUMN_DOUBLETAP_WINNERS, ColumnType.INTEGER, "null"),
            new Column(COLUMN_LAST_POST_DOUBLETAP_WINNERS, ColumnType.INTEGER, "null"),

            new Column(COLUMN_SIGNAL_LEVEL, ColumnType.INTEGER, "null"),

            new Column(COLUMN_BOND_MODE, ColumnType.INTEGER, "not null"),

            // Load balancing threshold stats
            new Column(COLUMN_LB_THRESHOLD_DIFF, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_LB_THRESHOLD_DIFF, ColumnType.INTEGER, "not null"),

            new Column(COLUMN_CONNECTIONS, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_CONNECTIONS, ColumnType.INTEGER, "not null"),

            new Column(COLUMN_DT_SWITCHES, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_POST_DT_SWITCHES, ColumnType.INTEGER, "not null"),

            new Column(COLUMN_LAST_POST_REQUESTS_BLOCKED, ColumnType.INTEGER, "not null"),

            new Column(COLUMN_DNS_LOOKUPS, ColumnType.INTEGER, "not null"),
        };
    }


    /**
     * The usual way to build this table: TABLE_NAME with the full list from getColumns, which
     * matches the names that INDEXES refers to.
     */
    public DomainStatisticTable() {
        super(TABLE_NAME, getColumns());
    }

    /**
     * Returns the shared static array, not a copy, so writing into an element would change the
     * statements every instance sees. The same array comes back whichever constructor was used.
     */
    @Override
    public String[] getIndexes() {
        return INDEXES;
    }

}
