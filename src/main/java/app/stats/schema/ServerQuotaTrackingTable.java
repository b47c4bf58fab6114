/*
 * Defines server_quota_tracking as a key plus a quota_remaining count, and supplies one
 * initialization statement through getInitializations.
 */
package app.stats.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

public class ServerQuotaTrackingTable extends TableSchema
{
    public static final String ID = "_id";
    public static final String QUOTA_REMAINING = "quota_remaining";

    /**
     * Inserts a single row with quota_remaining 0. The statement names only that column because
     * _id comes from autoincrement.
     */
    public static final String[] INITIALIZATIONS = new String[] {
        "insert into server_quota_tracking (" + QUOTA_REMAINING + ")" + " values (0)"
    };

    public ServerQuotaTrackingTable()
    {
        super("server_quota_tracking", new Column[] {
            new Column(ID, ColumnType.INTEGER, "primary key autoincrement"),
            new Column(QUOTA_REMAINING, ColumnType.INTEGER, "not null"),
        });
    }

    @Override
    public String[] getInitializations() {
        return INITIALIZATIONS;
    }
}
