/*
 * Defines the response_hash table of account uid, response hash text and response size. getIndexes
 * returns one composite index over those three columns.
 */
package app.stats.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

public class ResponseHashTable extends TableSchema {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ACCOUNT_UID = "account_uid";
    public static final String COLUMN_RESPONSE_HASH = "response_hash";
    public static final String COLUMN_RESPONSE_SIZE = "response_size";

    public static final String TABLE_NAME = "response_hash";

    /**
     * Because the index starts with account_uid, queries filtering by account_uid alone, or by
     * account_uid and response_hash, can also use it.
     */
    public static final String[] INDEXES = new String[] {
        "create index idx_response_hash_account_uid_response_hash_response_size on response_hash(account_uid,response_hash,response_size)",
    };

    public ResponseHashTable() {
        super(TABLE_NAME, new Column[] {
            new Column(COLUMN_ID, ColumnType.INTEGER, "primary key autoincrement"),
            new Column(COLUMN_ACCOUNT_UID, ColumnType.INTEGER, "not null"),
            new Column(COLUMN_RESPONSE_HASH, ColumnType.TEXT, "not null"),
            new Column(COLUMN_RESPONSE_SIZE, ColumnType.INTEGER, "not null"),
        });
    }

    @Override
    public String[] getIndexes() {
        return INDEXES;
    }
}
