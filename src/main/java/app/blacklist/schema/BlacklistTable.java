package app.blacklist.schema;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

/**
 * Blacklisted domains, each with its category; domains are stored lowercased, a domain once per
 * category.
 */
public class BlacklistTable extends TableSchema {
    /**
     * A domain may appear under several categories but only once under each; inserting the same
     * domain and category pair again fails on this index.
     */
    public static final String[] INDEXES = new String[] {
        "create unique index idx_blacklist_domain_category on blacklist(domain, category)",
    };

    public BlacklistTable() {
        super("blacklist", new Column[] {
            new Column("_id", ColumnType.INTEGER, "primary key autoincrement"),
            new Column("domain", ColumnType.TEXT, "not null"),
            new Column("category", ColumnType.TEXT, "not null"),
        });
    }

    @Override
    public String[] getIndexes() {
        return INDEXES;
    }
}
