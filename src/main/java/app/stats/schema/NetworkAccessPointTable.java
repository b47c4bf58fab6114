/*
 * Describes the network_access_point table: rows of an access-point type, two TEXT ids, an
 * optional cell type, optional coordinates and client info, plus MMC posting fields and a create
 * date. The constructor hands TABLE_NAME and the getColumns list to TableSchema.
 */
package app.stats.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

public class NetworkAccessPointTable extends TableSchema
{
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_AP_TYPE = "ap_type";
    /**
     * Stored as TEXT here, whereas domain_statistic declares a column with the same name as
     * INTEGER.
     */
    public static final String COLUMN_NETWORK_ACCESS_POINT_ID = "network_access_point_id";
    public static final String COLUMN_NETWORK_ID = "network_id";
    public static final String COLUMN_CELL_TYPE = "cell_type";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_MORE_INFO_CLIENT = "more_info_client";
    public static final String COLUMN_POSTED_TO_MMC = "posted_to_mmc";
    public static final String COLUMN_ATTEMPT_POST_TO_MMC_DATE = "attempt_post_to_mmc_date";
    public static final String COLUMN_CREATE_DATE = "create_date";

    public static final String TABLE_NAME = "network_access_point";

    /**
     * Returns a new array on every call. latitude and longitude are the only REAL columns and may
     * be null, while network_access_point_id and network_id are TEXT not null.
     */
    public static Column[] getColumns()
    {
        return new Column[] {
            new Column(COLUMN_ID, ColumnType.INTEGER, "primary key autoincrement"),
            new Column(COLUMN_AP_TYPE, ColumnType.TEXT, "not null"),
            new Column(COLUMN_NETWORK_ACCESS_POINT_ID, ColumnType.TEXT, "not null"),
            new Column(COLUMN_NETWORK_ID, ColumnType.TEXT, "not null"),
            new Column(COLUMN_CELL_TYPE, ColumnType.TEXT, "null"),
            new Column(COLUMN_LATITUDE, ColumnType.REAL, "null"),
            new Column(COLUMN_LONGITUDE, ColumnType.REAL, "null"),
            new Column(COLUMN_MORE_INFO_CLIENT, ColumnType.TEXT, "null"),
            new Column(COLUMN_POSTED_TO_MMC, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_ATTEMPT_POST_TO_MMC_DATE, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_CREATE_DATE, ColumnType.INTEGER, "not null"),
        };
    }

    public NetworkAccessPointTable(){
        super(TABLE_NAME, getColumns());
    }
}
