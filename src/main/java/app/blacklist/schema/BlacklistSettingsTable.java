package app.blacklist.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

/**
 * Named settings of the blacklist update; the rows are seeded at creation because the store only
 * updates them.
 */
public class BlacklistSettingsTable extends TableSchema {
    /**
     * name is unique, so each seed row can be inserted only once. The position is stored as the
     * text '0'.
     */
    public static final String[] INITIALIZATIONS = new String[] {
        "insert into blacklist_settings (name, value) values ('installed_version', '')",
        "insert into blacklist_settings (name, value) values ('working_file_name', '')",
        "insert into blacklist_settings (name, value) values ('working_file_position', '0')",
    };

    public BlacklistSettingsTable() {
        super("blacklist_settings", new Column[] {
            new Column("_id", ColumnType.INTEGER, "primary key autoincrement"),
            new Column("name", ColumnType.TEXT, "not null unique"),
            new Column("value", ColumnType.TEXT, "null"),
        });
    }

    @Override
    public String[] getInitializations() {
        return INITIALIZATIONS;
    }
}
