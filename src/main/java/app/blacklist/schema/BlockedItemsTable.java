package app.blacklist.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

/**
 * Items blocked by the blacklist, with the time they were blocked; old rows are pruned by date.
 */
public class BlockedItemsTable extends TableSchema {
    public BlockedItemsTable() {
        // category may be null; block_date is required, since pruning goes by it.
        super("blocked_items", new Column[] {
            new Column("_id", ColumnType.INTEGER, "primary key autoincrement"),
            new Column("domain", ColumnType.TEXT, "not null"),
            new Column("category", ColumnType.TEXT, "null"),
            new Column("block_date", ColumnType.INTEGER, "not null"),
        });
    }
}
