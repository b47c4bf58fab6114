package app.blacklist.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

/**
 * Domains seen while browsing, how often, whether they were blocked and when last seen.
 */
public class BlacklistedDomainsSeenTable extends TableSchema {
    public BlacklistedDomainsSeenTable() {
        // domain has no unique constraint here. The counters, the blocked flag and last_seen all
        // start at 0.
        super("blacklisted_domains_seen", new Column[] {
            new Column("_id", ColumnType.INTEGER, "primary key autoincrement"),
            new Column("domain", ColumnType.TEXT, "not null"),
            new Column("seen_count", ColumnType.INTEGER, "not null default 0"),
            new Column("is_blocked", ColumnType.INTEGER, "not null default 0"),
            new Column("last_seen", ColumnType.INTEGER, "not null default 0"),
        });
    }
}
