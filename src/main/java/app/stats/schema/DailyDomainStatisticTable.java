/*
 * Describes the daily_domain_statistic table as five columns: a domain, a bytes_from_cache count,
 * a timestamp and an optional connection type, plus four single-column indexes. The constructor
 * and getIndexes hand these to TableSchema.
 */
package app.stats.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

public class DailyDomainStatisticTable extends TableSchema {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DOMAIN ="domain";
    public static final String COLUMN_BYTES_FROM_CACHE = "bytes_from_cache";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_CONNECTION_TYPE = "connection_type";
    /**
     * Each statement spells the table and column names out instead of using the constants above,
     * so renaming a column means changing it in both places.
     */
    public static final String[] INDEXES = new String[]
        {
            //index on daily domain statistic
            "create index idx_daily_domain_statistic_domain on daily_domain_statistic(domain)",
            "create index idx_daily_domain_statistic_timestamp on daily_domain_statistic(timestamp)",
            "create index idx_daily_domain_statistic_connection_type on daily_domain_statistic(connection_type)",
            "create index idx_daily_domain_statistic_bytes_from_cache on daily_domain_statistic(bytes_from_cache)",
        };

    /**
     * Builds a new array on every call. _id is the autoincrement key, and connection_type is the
     * only column that may be null.
     */
    public static Column[] getColumns()
    {
        return new Column[] {
            new Column(COLUMN_ID, ColumnType.INTEGER, "primary key autoincrement"),
            new Column(COLUMN_DOMAIN, ColumnType.TEXT, "not null"),
            new Column(COLUMN_BYTES_FROM_CACHE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_TIMESTAMP, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_CONNECTION_TYPE, ColumnType.INTEGER, "null"),
        };
    }


    public DailyDomainStatisticTable() {
        super("daily_domain_statistic", getColumns());
    }

    @Override
    public String[] getIndexes() {
        return INDEXES;
    }

}
