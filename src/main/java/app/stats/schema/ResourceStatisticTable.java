/*
 * Defines the resource_statistic table, holding request counts, inbound and outbound byte totals
 * and a last request date for each domain and resource name. QUERY reads the columns listed in
 * COLUMN_NAMES from it, sorted by domain. The constructor passes its column list inline to
 * TableSchema.
 */
package app.stats.schema;

import app.util.StringUtils;
import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

public class ResourceStatisticTable extends TableSchema {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RESOURCE_NAME = "resource_name";
    public static final String COLUMN_DOMAIN = "domain";
    public static final String COLUMN_REQUESTS = "requests";
    public static final String COLUMN_BYTES_IN = "bytes_in";
    public static final String COLUMN_BYTES_OUT = "bytes_out";
    public static final String COLUMN_LAST_REQUEST_DATE = "last_request_date";
    /**
     * Lists the same seven columns as the constructor but puts domain before resource_name, and
     * that is the order in which QUERY returns them.
     */
    public static final String[] COLUMN_NAMES = {
        ResourceStatisticTable.COLUMN_ID,
        ResourceStatisticTable.COLUMN_DOMAIN,
        ResourceStatisticTable.COLUMN_RESOURCE_NAME,
        ResourceStatisticTable.COLUMN_REQUESTS,
        ResourceStatisticTable.COLUMN_BYTES_IN,
        ResourceStatisticTable.COLUMN_BYTES_OUT,
        ResourceStatisticTable.COLUMN_LAST_REQUEST_DATE
    };
    /**
     * TABLE_NAME is declared below but is a compile-time constant, so its value is inlined here.
     * The query has no WHERE or LIMIT, so it reads the whole table.
     */
    public static final String QUERY = "SELECT " +
            StringUtils.join(ResourceStatisticTable.COLUMN_NAMES, ", ") +
            " FROM " + ResourceStatisticTable.TABLE_NAME +
            " ORDER BY " + ResourceStatisticTable.COLUMN_DOMAIN;

    public static final String TABLE_NAME = "resource_statistic";

    public ResourceStatisticTable() {
        super(TABLE_NAME, new Column[] {
            new Column(COLUMN_ID, ColumnType.INTEGER, "primary key autoincrement"),
            new Column(COLUMN_RESOURCE_NAME, ColumnType.TEXT, "not null"),
            new Column(COLUMN_DOMAIN, ColumnType.TEXT, "not null"),
            new Column(COLUMN_REQUESTS, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_IN, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_BYTES_OUT, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_LAST_REQUEST_DATE, ColumnType.INTEGER, "not null"),
        });
    }
}
