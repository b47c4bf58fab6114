/*
 * Defines the CacheUsage database, stored in cacheusage.db at version 1, with the account sorted
 * file list and settings tables. Its upgrade method makes no changes itself.
 */
package app.agent.db.mapping;

import app.db.jdbc.Database;
import app.db.schema.TableSchema;
import db.tables.sync.AccountSortedFileListTable;
import db.tables.sync.SettingsTable;

import java.sql.SQLException;

public class CacheUsageSchema extends SimpleSQLDatabaseDefinition {
	public static final TableSchema[] MIGRATIONS = new TableSchema[]{
		new AccountSortedFileListTable(),
		new SettingsTable(),

	};
	public CacheUsageSchema() {
		super("CacheUsage", "cacheusage.db", 1, MIGRATIONS);
	}

	@Override
	public void upgrade(Database connection, int oldVersion, int newVersion)
			throws SQLException {
	}
}
