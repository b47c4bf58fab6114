/*
 * Declares the blacklist database: its name, file, schema version 5 and four tables, and brings
 * older files up to that version. Files below version 3 lose all four tables, which are then
 * rebuilt from MIGRATIONS. Version 3 files gain the blocked-items and domains-seen tables, and
 * version 4 files gain only the domains-seen table. Every step runs inside a single
 * DatabaseCommand passed to execute.
 */
package app.agent.db.mapping;

import f.g.q.j.database.DatabaseCommand;
import f.g.q.j.database.SqlDatabase;
import app.db.schema.TableSchema;
import app.blacklist.schema.BlacklistSettingsTable;
import app.blacklist.schema.BlacklistTable;
import app.blacklist.schema.BlacklistedDomainsSeenTable;
import app.blacklist.schema.BlockedItemsTable;
import app.db.jdbc.Database;

import java.sql.SQLException;

public class DomainBlacklistDatabase extends SimpleSQLDatabaseDefinition {

    /**
     * The same array is passed to the superclass and walked by upgrade when tables are dropped, so
     * a table added here is also dropped in those branches.
     */
    public static final TableSchema[] MIGRATIONS = { new BlacklistTable(), new BlacklistSettingsTable(),
            new BlockedItemsTable(), new BlacklistedDomainsSeenTable() };

    public DomainBlacklistDatabase() {
        // The version 5 here must match the last "oldVersion <" step in upgrade; raising it needs
        // a new step, or older files would never get the new table.
        super("DomainBlacklist", "domainblacklist.db", 5, MIGRATIONS);
    }

    @Override
    public void upgrade(final Database database, final int oldVersion, final int newVersion) throws SQLException {
        ((SqlDatabase) database).execute(new DatabaseCommand() {
            @Override
            public void execute() throws SQLException {
                // Versions before 3 are rebuilt from scratch, which already includes the later tables
                if (oldVersion < 2) {
                    LOGGER.warn("Applying DB version 2 upgrade");
                    // "if exists" keeps a table that an older file never had from failing the
                    // drop; any other failure is logged and rethrown, which stops the upgrade.
                    for (TableSchema t : MIGRATIONS) {
                        String sql = "drop table if exists " + t.getTableName();
                        try {
                            database.executeScript(sql);
                        } catch (SQLException e) {
                            LOGGER.error("Error executing statement: " + t.toString(), e);
                            throw e;
                        }
                    }
                    // The return skips the version 4 and 5 steps, which would otherwise try to
                    // create tables that were just built.
                    createTables(database);
                    return;
                } else if (oldVersion < 3) {
                    LOGGER.warn("Applying DB version 3 upgrade");
                    for (TableSchema t : MIGRATIONS) {
                        String sql = "drop table if exists " + t.getTableName();
                        try {
                            database.executeScript(sql);
                        } catch (SQLException e) {
                            LOGGER.error("Error executing statement: " + t.toString(), e);
                            throw e;
                        }
                    }
                    createTables(database);
                    return;
                } else if (oldVersion < 4) {
                    LOGGER.warn("Applying DB version 4 upgrade");
                    createTable(database, new BlockedItemsTable());
                }
                // A separate if, so oldVersion 3 gets both new tables while oldVersion 4 gets only
                // the domains-seen table.
                if (oldVersion < 5) {
                    LOGGER.warn("Applying DB version 5 upgrade");
                    createTable(database, new BlacklistedDomainsSeenTable());
                }
            }
        });
    }
}
