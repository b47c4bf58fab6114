/*
 * Defines response_hash_request: rows holding a request URL and headers, linked by hash_id to a
 * response_hash row. The columns are passed inline to TableSchema.
 */
package app.stats.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.ForeignKeyColumn;
import app.db.schema.TableSchema;

public class ResponseHashRequestTable extends TableSchema {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_HASH_ID = "hash_id";
    public static final String COLUMN_REQUEST_URL = "request_url";
    public static final String COLUMN_REQUEST_HEADERS = "request_headers";

    public static final String TABLE_NAME = "response_hash_request";

    public ResponseHashRequestTable() {
        // hash_id appears twice: as a plain INTEGER column, and as a ForeignKeyColumn that points
        // it at response_hash._id through ResponseHashTable's constants.
        super(TABLE_NAME, new Column[] {
            new Column(COLUMN_ID, ColumnType.INTEGER, "primary key autoincrement"),
            new Column(COLUMN_REQUEST_URL, ColumnType.TEXT, "not null"),
            new Column(COLUMN_REQUEST_HEADERS, ColumnType.TEXT, "not null"),
            new Column(COLUMN_HASH_ID, ColumnType.INTEGER, null),
            new ForeignKeyColumn(COLUMN_HASH_ID,
                ResponseHashTable.TABLE_NAME, ResponseHashTable.COLUMN_ID),
        });
    }
}
