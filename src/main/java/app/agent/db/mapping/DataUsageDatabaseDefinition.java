/*
 * Describes the DataUsage database: its file name, its target schema version, its set of tables,
 * and the step-by-step upgrade that brings an older database file up to that version. `upgrade`
 * wraps every step in one DatabaseCommand, which is run through the SqlDatabase. Inside it, each
 * "oldVersion < N" block applies the change belonging to version N, in ascending order, so a
 * database at version k runs every block above k in turn. A database below version 2 instead has
 * all its tables dropped and recreated, and no other step runs. The static helpers build or run
 * single alter and index statements and log failures instead of rethrowing them, so a step can
 * meet an existing column or index without stopping the upgrade. Steps 3, 35 and 40 also rewrite
 * or move row data rather than only changing the schema.
 */
package app.agent.db.mapping;

import f.g.q.j.database.DatabaseCommand;
import f.g.q.j.database.SqlDatabase;
import app.db.jdbc.Database;
import app.db.jdbc.RowHandler;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;
import app.db.schema.TableSchema;
import app.stats.schema.DailyDomainStatisticTable;
import app.stats.schema.DomainStatisticTable;
import app.stats.schema.LicensesTable;
import app.stats.schema.MonthlyStatisticsTable;
import app.stats.schema.NetworkAccessPointTable;
import app.stats.schema.ProductsTable;
import app.stats.schema.ResourceStatisticTable;
import app.stats.schema.ResponseHashRequestTable;
import app.stats.schema.ResponseHashTable;
import app.stats.schema.ServerQuotaTrackingTable;
import app.stats.schema.UserStatisticsTable;
import app.stats.schema.WifiSessionCountTable;
import app.cache.stats2.ConnectionStatsView;
import app.cache.stats2.RetryCounters;
import app.traffic.NetUtils;
import app.prefs.Base64Util;
import app.util.FormatHelper;
import com.velledex.agent.messaging.model.ProductForClient;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Subclass of SimpleSQLDatabaseDefinition whose constructor passes the database name, file name,
 * version and table schemas to the superclass, and whose `upgrade` override supplies the
 * migrations from older versions.
 */
public class DataUsageDatabaseDefinition extends SimpleSQLDatabaseDefinition {
    /**
     * Twelve schemas, handed to the superclass and walked in this order by the version 2 drop
     * loop. Several of them are also created one by one by later steps: the response hash tables
     * at 9, user statistics at 15, monthly statistics at 17, products and licenses at 24, wifi
     * session counts at 35, server quota tracking at 36 and network access points at 42.
     */
    public static final TableSchema[] TABLES = new TableSchema[]{new DomainStatisticTable(), new ResourceStatisticTable(), new DailyDomainStatisticTable(), new ResponseHashTable(), new ResponseHashRequestTable(), new UserStatisticsTable(), new MonthlyStatisticsTable(), new ProductsTable(), new LicensesTable(), new WifiSessionCountTable(), new ServerQuotaTrackingTable(), new NetworkAccessPointTable()};

    public DataUsageDatabaseDefinition() {
        // The version passed here, 58, equals the highest step in `upgrade`. A database already at
        // 57 therefore runs only the final block, and one at 1 takes the drop-and-recreate path.
        super("DataUsage", "datausage.db", 58, TABLES);
    }

    /**
     * Returns the static array itself rather than a copy, so a caller that writes into it also
     * changes what the version 2 step drops.
     */
    public static TableSchema[] getTables() {
        return TABLES;
    }

    // Runs an "alter table ... add column" statement; a column that already exists is only logged.
    public static void executeAddColumn(DataUsageDatabaseDefinition definition, Database database, String alterStatement) {
        // The SQLException is never rethrown. A failed alter only produces a log entry, and the
        // calling upgrade step continues with its next statement.
        try {
            database.executeScript(alterStatement);
        } catch (SQLException e) {
            // A null message counts as a real error. The check lower-cases the message first, so a
            // database reporting "Duplicate Column name" is matched as well and only produces a
            // warning.
            if (e.getMessage() == null || !e.getMessage().toLowerCase().contains("duplicate column")) {
                LOGGER.error("Error executing the following statement: " + alterStatement, (Throwable) e);
            } else {
                LOGGER.warn("{} {}", e.getMessage(), alterStatement);
            }
        }
    }

    /**
     * Runs a create-index script and catches any SQLException. A message containing "already
     * exists" is logged as a warning and anything else as an error, and neither is rethrown. Steps
     * 6 and 10 call it.
     */
    public static void executeCreateIndex(DataUsageDatabaseDefinition definition, Database database, String createIndexScript) {
        try {
            database.executeScript(createIndexScript);
        } catch (SQLException e2) {
            // Unlike `executeAddColumn`, this match is case-sensitive and reads the message
            // without a null check. The warning text names version 5 whichever step made the call.
            if (e2.getMessage().contains("already exists")) {
                LOGGER.warn("upgrade() Version 5 - Index already exists");
            } else {
                LOGGER.error("Error executing the following statement: " + createIndexScript, (Throwable) e2);
            }
        }
    }

    /**
     * Produces an alter statement without a column type, which callers append. For example,
     * ("licenses", "boku_service_id") gives "alter table licenses add column boku_service_id", and
     * step 32 adds " text null" to it.
     */
    public static String addColumnStatement(String tableName, String columnName) {
        StringBuilder alterBuilder = new StringBuilder();
        alterBuilder.append("alter table ");
        alterBuilder.append(tableName);
        alterBuilder.append(" add column ");
        alterBuilder.append(columnName);
        return alterBuilder.toString();
    }

    /**
     * Steps are picked by `oldVersion` alone and run in the fixed order below. A block whose
     * statement escapes its own error handling stops every later block, because the exception
     * leaves the command's `execute`.
     */
    @Override
    public void upgrade(final Database database, final int oldVersion, final int newVersion) throws SQLException {
        // The anonymous command captures the final parameters `database` and `oldVersion`, and
        // reaches the outer instance through DataUsageDatabaseDefinition.this for the helper calls
        // and `createTable`/`createTables`.
        DatabaseCommand command = new DatabaseCommand() {
            @Override
            public void execute() throws SQLException {
                // `i` holds the same value as `oldVersion`. `length` starts at zero and serves as
                // the index into the table array in the version 2 branch.
                int i = oldVersion;
                int length = 0;
                // Below version 2 the schema is rebuilt from scratch rather than migrated, so
                // every stored row in these tables is lost.
                if (i < 2) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 2 upgrade");
                    TableSchema[] tables = DataUsageDatabaseDefinition.getTables();
                    int length2 = tables.length;
                    while (length < length2) {
                        TableSchema schema = tables[length];
                        try {
                            // The "if exists" form lets a table missing from an old file pass
                            // without error. The index advances only after a successful drop, and
                            // a failure is logged with the schema's script and rethrown, which
                            // ends the loop and the upgrade.
                            database.executeScript("drop table if exists " + schema.getTableName());
                            length++;
                        } catch (SQLException e) {
                            DataUsageDatabaseDefinition.LOGGER.error(new StringBuilder().append("Error executing statement: ").append(schema.toString()).toString(), (Throwable) e);
                            throw e;
                        }
                    }
                    // The tables are created right after all drops succeed. The return that
                    // follows skips every numbered step below, so the rebuilt database gets none
                    // of the later alter, copy or index statements.
                    DataUsageDatabaseDefinition.this.createTables(database);
                    return;
                }
                // Version 3 rewrites the stored `resource_name` of each existing
                // `resource_statistic` row in place.
                if (i < 3) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 3 upgrade");
                    try {
                        // Selects only the id and name columns with no where clause or ordering,
                        // and passes each row to the handler below.
                        database.select("resource_statistic", new String[]{"_id", "resource_name"}, (String) null, EmptyArrays.EMPTY_STRINGS, (String) null, (String) null, (String) null, (String) null, new RowHandler() {
                            @Override
                            public boolean handleRow(Database database, RowReader row) throws SQLException {
                                long id = row.getLongByName("_id");
                                String resource = row.getStringByName("resource_name");
                                RowValues updateRow = new RowValues();
                                // The name is trimmed and lower-cased before the Base64Util parse
                                // and format pair. For example, " Example.COM " becomes
                                // "example.com" before being passed on.
                                updateRow.putString("resource_name", Base64Util.format(Base64Util.parse(resource.trim().toLowerCase())));
                                // Each row is updated by its own `_id`. An update count other than
                                // one is only logged, and the handler still returns true for that
                                // row.
                                if (database.update("resource_statistic", updateRow, "_id=?", new String[]{String.valueOf(id)}) != 1) {
                                    DataUsageDatabaseDefinition.LOGGER.warn("Error updating resource: id=" + id + " resource=" + resource);
                                }
                                return true;
                            }
                        }, false);
                    } catch (Throwable e2) {
                        // Any Throwable is caught here, including the NullPointerException a null
                        // `resource_name` would raise at `trim`. The name rewrite then stops
                        // partway, but the upgrade carries on with version 4.
                        DataUsageDatabaseDefinition.LOGGER.error("Error normalizing resources in resource_statistic", e2);
                    }
                }
                // The not null default(0) clause gives every existing row the value 0 in the new
                // column.
                if (oldVersion < 4) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 4 upgrade");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, "alter table domain_statistic add column bytes_in_from_cache integer not null default(0)");
                }
                if (oldVersion < 5) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 5 upgrade");
                    // Unlike most index steps, this one calls `executeScript` directly. Any
                    // SQLException, including one for an index that already exists, leaves
                    // `execute` and stops the remaining steps.
                    database.executeScript("create index idx_domain_statistic_requests_cachable on domain_statistic(requests_cachable)");
                }
                if (oldVersion < 6) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 6 upgrade");
                    // The new column is nullable with no default, so rows written before this step
                    // read null for `connection_type`.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, "alter table daily_domain_statistic add column connection_type integer null");
                    // The index goes through `executeCreateIndex`, so an existing index only
                    // produces a warning.
                    DataUsageDatabaseDefinition.executeCreateIndex(DataUsageDatabaseDefinition.this, database, "create index idx_daily_domain_statistic_connection_type on daily_domain_statistic(connection_type)");
                }
                if (oldVersion < 7) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 7 upgrade");
                    // Two nullable counters are added with separate calls, so a failure on the
                    // first does not prevent the second.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, "alter table domain_statistic add column responses_chunked_processed integer null");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, "alter table domain_statistic add column bytes_in_from_network_chunked_processed integer null");
                }
                if (oldVersion < 8) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 8 upgrade");
                    // Both connection columns default to 0, so existing rows begin with zero open
                    // connections and zero duration.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, "alter table domain_statistic add column open_connections_count integer not null default(0)");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, "alter table domain_statistic add column open_connections_duration integer not null default(0)");
                }
                if (oldVersion < 9) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 9 upgrade");
                    // Fresh schema instances are used here. Each table is created from its own
                    // `toString` script, followed by the statements returned by its `getIndexes`.
                    TableSchema[] tables = {new ResponseHashTable(), new ResponseHashRequestTable()};
                    for (TableSchema schema2 : tables) {
                        try {
                            // If the table already exists, this script throws, the outer catch
                            // handles it, and that table's index statements are not attempted.
                            database.executeScript(schema2.toString());
                            if (schema2.getIndexes() != null) {
                                for (String createIndex : schema2.getIndexes()) {
                                    try {
                                        database.executeScript(createIndex);
                                    } catch (SQLException indexEx) {
                                        // An index failure that says "already exists" is logged
                                        // and the loop moves on. Any other failure is rethrown,
                                        // caught by the outer catch below, and rethrown again from
                                        // there, because its message does not contain "already
                                        // exists" either.
                                        if (indexEx.getMessage().contains("already exists")) {
                                            DataUsageDatabaseDefinition.LOGGER.warn("Version 9 index already exists for table {}", (Object) schema2.getTableName());
                                        } else {
                                            throw indexEx;
                                        }
                                    }
                                }
                            }
                        } catch (SQLException tableEx) {
                            if (tableEx.getMessage().contains("already exists")) {
                                DataUsageDatabaseDefinition.LOGGER.warn("upgrade() Version 9 - table already exists {}", (Object) schema2.getTableName());
                            } else {
                                throw tableEx;
                            }
                        }
                    }
                }
                if (oldVersion < 10) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 10 upgrade");
                    // The three string pieces together spell one full statement, for example
                    // "alter table domain_statistic add column create_date integer not null
                    // default(0)". Each column is a separate helper call, so the fifteen columns
                    // in this step are handled independently.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "create_date", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "update_date", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "post_to_mmc_date", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_in_total", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_in_cachable", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_out_total", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_out_cachable", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_out_from_cache", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_in_from_cache", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_requests_total", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_requests_cachable", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_responses_chunked_processed", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_in_from_network_chunked_processed", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_open_connections_count", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_open_connections_duration", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    // The `update_date` column added above must exist before this index on it can
                    // be built, which is why the index comes last in the step.
                    DataUsageDatabaseDefinition.executeCreateIndex(DataUsageDatabaseDefinition.this, database, "create index idx_domain_statistic_update_date on domain_statistic(update_date)");
                }
                if (oldVersion < 11) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 11 upgrade");
                    // Uses `executeAddColumn` directly with a text column whose default is written
                    // inside the statement string itself.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, "alter table domain_statistic add column connection_sub_type text NOT NULL DEFAULT \"\"");
                }
                if (oldVersion < 12) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 12 upgrade");
                    // The suffix " text " carries no constraint, so `stat_source_name` is nullable
                    // and existing rows read null.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "stat_source_name", " text ", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 13) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 13 upgrade");
                    // The live counter and its `last_post_` twin are added together, matching the
                    // pairing used for the other domain_statistic counters in step 10.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "requests_served_from_cache", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_requests_served_from_cache", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 14) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 14 upgrade");
                    // A zero default means every row written before this step counts as not
                    // cached.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "is_domain_cached", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 15) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 15 upgrade");
                    // Builds the user statistics table from its schema script. Its indexes come
                    // from the static `indexStatements`, rather than from `getIndexes` as in steps
                    // 9, 24 and 42.
                    String statement = new UserStatisticsTable().toString();
                    try {
                        database.executeScript(statement);
                        for (String statement2 : UserStatisticsTable.indexStatements) {
                            try {
                                database.executeScript(statement2);
                            } catch (SQLException tableEx2) {
                                // An existing index only logs a warning and the loop continues.
                                // Other index errors propagate to the outer catch and are rethrown
                                // from there.
                                if (tableEx2.getMessage().contains("already exists")) {
                                    DataUsageDatabaseDefinition.LOGGER.warn("Version 15 UserStatistic table index already exists");
                                } else {
                                    throw tableEx2;
                                }
                            }
                        }
                    } catch (SQLException tableEx3) {
                        // If the table itself already exists, the index loop is skipped entirely.
                        if (tableEx3.getMessage().contains("already exists")) {
                            DataUsageDatabaseDefinition.LOGGER.warn("upgrade() Version 15 - UserStatistic table already exists");
                        } else {
                            throw tableEx3;
                        }
                    }
                }
                if (oldVersion < 16) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 16 upgrade");
                    // Existing rows get 'PROXY' as their operating mode. The four duration columns
                    // default to 0, so earlier rows report no elapsed time.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "operating_mode", " text not null default('PROXY')", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "duration_millis", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "duration_millis_from_cache", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_duration_millis", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_duration_millis_from_cache", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 17) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 17 upgrade");
                    // Only the table script is run here. No index statements are issued for
                    // monthly statistics.
                    String tableStatement = new MonthlyStatisticsTable().toString();
                    try {
                        database.executeScript(tableStatement);
                    } catch (SQLException tableEx4) {
                        // An existing monthly statistics table is tolerated. Any other failure
                        // escapes and stops the remaining steps.
                        if (tableEx4.getMessage().contains("already exists")) {
                            DataUsageDatabaseDefinition.LOGGER.warn("upgrade() Version 17 - MonthlyStatistics table already exists");
                        } else {
                            throw tableEx4;
                        }
                    }
                }
                if (oldVersion < 18) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 18 upgrade");
                    // Step 18 spans three tables: eight columns on domain_statistic, two on
                    // user_statistics and two on monthly_statistics. The content-length pair is
                    // the same on each.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "original_content_length_from_network", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "compressed_content_length_from_network", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "compressed_requests_total", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "compressed_requests_larger_than_original", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_original_content_length_from_network", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_compressed_content_length_from_network", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_compressed_requests_total", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_compressed_requests_larger_than_original", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "original_content_length_from_network", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "compressed_content_length_from_network", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "original_content_length_from_network", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "compressed_content_length_from_network", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 19) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 19 upgrade");
                    // The same four encrypted and non-encrypted byte counters go to
                    // `user_statistics` and then to `monthly_statistics`, while `domain_statistic`
                    // receives its own set in step 23.
                    FormatHelper.addColumn("alter table user_statistics add column ", "bytes_in_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "bytes_out_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "bytes_in_non_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "bytes_out_non_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "bytes_in_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "bytes_out_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "bytes_in_non_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "bytes_out_non_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 20) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 20 upgrade");
                    FormatHelper.addColumn("alter table domain_statistic add column ", "optimization_level", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 21) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 21 upgrade");
                    FormatHelper.addColumn("alter table user_statistics add column ", "optimization_level", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    // Existing rows receive an empty host and port 0 rather than null, because
                    // both columns are not null with a default.
                    FormatHelper.addColumn("alter table user_statistics add column ", "server_region_host", " text not null default('')", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "server_region_port", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "optimization_level", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "server_region_host", " text not null default('')", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "server_region_port", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 22) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 22 upgrade");
                    // Brings `domain_statistic` in line with the region columns that step 21 gave
                    // to the two summary tables.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "server_region_host", " text not null default('')", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "server_region_port", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 23) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 23 upgrade");
                    // Adds the four encrypted and non-encrypted byte counters to
                    // `domain_statistic`, each with a `last_post_` twin, all defaulting to 0.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "bytes_out_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "bytes_in_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "bytes_out_non_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "bytes_in_non_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_out_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_in_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_out_non_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_bytes_in_non_encrypted", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 24) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 24 upgrade");
                    TableSchema productTable = new ProductsTable();
                    TableSchema licensesTable = new LicensesTable();
                    // Both create scripts are built up front. Products and licenses then sit in
                    // separate try blocks, so an existing products table does not stop the
                    // licenses table from being created.
                    String licensesTableScript = licensesTable.toString();
                    String productsTableScript = productTable.toString();
                    try {
                        database.executeScript(productsTableScript);
                        // The `getIndexes` null check guards the index loop. A null result means
                        // only the table script runs.
                        if (productTable.getIndexes() != null) {
                            for (String createIndex2 : productTable.getIndexes()) {
                                try {
                                    database.executeScript(createIndex2);
                                } catch (SQLException e) {
                                    if (e.getMessage().contains("already exists")) {
                                        DataUsageDatabaseDefinition.LOGGER.warn("Version 24 ProductTable index already exists");
                                    } else {
                                        throw e;
                                    }
                                }
                            }
                        }
                    } catch (SQLException e2) {
                        if (e2.getMessage().contains("already exists")) {
                            DataUsageDatabaseDefinition.LOGGER.warn("Version 24 ProductTable already exists");
                        } else {
                            throw e2;
                        }
                    }
                    // Same pattern as for products: an "already exists" error on the table or on
                    // one of its indexes is logged, and any other error is rethrown.
                    try {
                        database.executeScript(licensesTableScript);
                        if (licensesTable.getIndexes() != null) {
                            for (String index : licensesTable.getIndexes()) {
                                try {
                                    database.executeScript(index);
                                } catch (SQLException e3) {
                                    if (e3.getMessage().contains("already exists")) {
                                        DataUsageDatabaseDefinition.LOGGER.warn("Version 24 LicenseTable index already exists");
                                    } else {
                                        throw e3;
                                    }
                                }
                            }
                        }
                    } catch (SQLException e4) {
                        if (e4.getMessage().contains("already exists")) {
                            DataUsageDatabaseDefinition.LOGGER.warn("Version 24 License Table already exists");
                        } else {
                            throw e4;
                        }
                    }
                }
                if (oldVersion < 25) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 25 upgrade");
                    // Existing license rows default to 0 in `available_for_purchase`.
                    FormatHelper.addColumn("alter table licenses add column ", "available_for_purchase", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 26) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 26 upgrade");
                    // Step 26 adds the throttling and video-savings counters to all three
                    // statistics tables, with `last_post_` twins only on `domain_statistic`.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "requests_throttled", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "video_savings", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_requests_throttled", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_video_savings", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "requests_throttled", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "video_savings", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "requests_throttled", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "video_savings", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 27) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 27 upgrade");
                    // Nullable with no default, so rows written before this step hold null rather
                    // than a rate.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "video_throttle_rate", " integer null", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "video_throttle_rate", " integer null", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "video_throttle_rate", " integer null", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 28) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 28 upgrade");
                    // The quoted default fills `product_billing` for every product row that
                    // already exists.
                    FormatHelper.addColumn("alter table products add column ", "product_billing", " text not null default 'GOOGLE_PLAY_STORE'", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 29) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 29 upgrade");
                    // Nullable, so earlier monthly rows have no connection type.
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "connection_type", " integer null", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 30) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 30 upgrade");
                    // The innermost call builds the first statement without a type. Each wrapping
                    // `addColumnThenNext` receives the string built so far, a type suffix, and the
                    // next table and column, and returns a string that feeds the next layer out.
                    // Here the pairs run domain_statistic, then user_statistics, then
                    // monthly_statistics, all for `protection_level`.
                    String script = FormatHelper.addColumnThenNext(
                            FormatHelper.addColumnThenNext(DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "protection_level"),
                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "user_statistics", "protection_level"),
                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "monthly_statistics", "protection_level");
                    // The outermost result gets the type appended here and runs through
                    // `executeAddColumn`, so a "duplicate column" error on that last statement
                    // only produces a warning.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, script + " integer not null default (0)");
                }
                if (oldVersion < 31) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 31 upgrade");
                    // Two layers: `user_statistics` first, then `monthly_statistics`, whose
                    // statement is completed and run on the next line.
                    String script = FormatHelper.addColumnThenNext(DataUsageDatabaseDefinition.addColumnStatement("user_statistics", "requests_total"),
                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "monthly_statistics", "requests_total");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, script + " integer not null default (0)");
                }
                if (oldVersion < 32) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 32 upgrade");
                    // Expands to "alter table licenses add column boku_service_id text null", run
                    // through the duplicate-tolerant helper.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, DataUsageDatabaseDefinition.addColumnStatement("licenses", "boku_service_id") + " text null");
                }
                if (oldVersion < 33) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 33 upgrade");
                    // Reads `product_billing` from the first row `queryFirst` returns. A null
                    // result is handled below, meaning there is no product to take a billing
                    // method from.
                    ProductForClient product = database.queryFirst("SELECT product_billing FROM products", new String[0], new ProductDao.ProductMapper(), true);
                    StringBuilder billingBuilder = new StringBuilder(" text not null");
                    // The billing method's `toString` is appended without quotes as the column
                    // default. With no product row, the statement ends at "text not null" and has
                    // no default clause.
                    if (product != null) {
                        billingBuilder.append(" default " + product.getProductBillingMethod().toString());
                    }
                    // Runs the assembled statement, for example "alter table licenses add column
                    // product_billing text not null default " followed by the method's text.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, DataUsageDatabaseDefinition.addColumnStatement("licenses", "product_billing") + billingBuilder);
                }
                if (oldVersion < 34) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 34 upgrade");
                    // Four statements in order: secured count on `user_statistics`, secured on
                    // `monthly_statistics`, unsecured on `user_statistics`, and unsecured on
                    // `monthly_statistics`. The last one is completed and run on the next line.
                    String script = FormatHelper.addColumnThenNext(
                            FormatHelper.addColumnThenNext(
                                    FormatHelper.addColumnThenNext(DataUsageDatabaseDefinition.addColumnStatement("user_statistics", "secured_wifi_session_count"),
                                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "monthly_statistics", "secured_wifi_session_count"),
                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "user_statistics", "unsecured_wifi_session_count"),
                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "monthly_statistics", "unsecured_wifi_session_count");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, script + " integer not null default (0)");
                }
                if (oldVersion < 35) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 35 upgrade");
                    // Creates the wifi session table before the data copy below writes into it.
                    String tableScript = new WifiSessionCountTable().toString();
                    try {
                        database.executeScript(tableScript);
                        // Index statements are not guarded one by one. The first index failure
                        // jumps to the outer catch and skips the remaining indexes, and only an
                        // "already exists" message there is tolerated.
                        for (String createIndex3 : WifiSessionCountTable.indexStatements) {
                            database.executeScript(createIndex3);
                        }
                    } catch (SQLException tableExists) {
                        if (tableExists.getMessage().contains("already exists")) {
                            DataUsageDatabaseDefinition.LOGGER.warn("Version 35 Wifi Sessions table already exists");
                        } else {
                            throw tableExists;
                        }
                    }
                    // The lower bound on `create_date` comes from `NetUtils.buildTimeMillis`
                    // applied to the current date. Ascending order means the map below meets each
                    // date for the first time in chronological order.
                    String selectStatement = "SELECT * FROM user_statistics WHERE create_date>=" + NetUtils.buildTimeMillis(new Date(), -1, null, null, null, null, null, null) + " ORDER BY create_date ASC";
                    try {
                        // A failure anywhere in the query, aggregation or inserts is caught below.
                        // The table created above stays in place either way.
                        List<ConnectionStatsView> stats = database.queryList(selectStatement, null, new UserStatisticsDatabase.StatsRowMapper(), false);
                        // A LinkedHashMap keeps keys in insertion order, so the inserts below
                        // follow the ascending order of the query.
                        LinkedHashMap hashMap = new LinkedHashMap();
                        for (ConnectionStatsView statsView : stats) {
                            // Rows are grouped by the string form of `getDate`, and this string is
                            // also what is stored in the `date` column.
                            String date = String.valueOf(statsView.getDate());
                            RetryCounters connectionStat = (RetryCounters) hashMap.get(date);
                            // On the first row for a date, a new counter set is created. Failures
                            // carry the unsecured sessions, attempts carry the secured sessions,
                            // and the name is fixed at "unknown".
                            if (connectionStat == null) {
                                RetryCounters counters = new RetryCounters();
                                counters.setName("unknown");
                                counters.setFailures((int) statsView.getUnsecuredWifiSessions());
                                counters.setAttempts((int) statsView.getSecuredWifiSessions());
                                counters.setExpiry(statsView.getDate());
                                hashMap.put(date, counters);
                            } else {
                                // Later rows for the same date add their counts. For example, rows
                                // with unsecured 2 and 3 and secured 1 and 4 end as unsecured 5
                                // and secured 5. The int casts truncate the long session counts.
                                connectionStat.addFailures((int) statsView.getUnsecuredWifiSessions());
                                connectionStat.addAttempts((int) statsView.getSecuredWifiSessions());
                            }
                        }
                        // One row is inserted per distinct date, in ascending order, with `ssid`
                        // set to the counter name "unknown".
                        for (String date2 : (Set<String>) hashMap.keySet()) {
                            RetryCounters connectionStat2 = (RetryCounters) hashMap.get(date2);
                            RowValues values = new RowValues();
                            values.putString("date", date2);
                            values.putInteger("unsecured_count", connectionStat2.getFailures());
                            values.putInteger("secured_count", connectionStat2.getAttempts());
                            values.putString("ssid", connectionStat2.getName());
                            // Each insert writes the summed unsecured and secured counts for a
                            // single date.
                            database.insert("wifi_session_count", values);
                        }
                    } catch (SQLException e4) {
                        // Only SQLException is caught. The copy is logged as failed and the
                        // upgrade continues with step 36.
                        DataUsageDatabaseDefinition.LOGGER.error("error inserting secure/unsecure wifi session values from" + "user_statistics into" + ".wifi_session_count", (Throwable) e4);
                    }
                }
                if (oldVersion < 36) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 36 upgrade");
                    // Delegates table creation for server quota tracking to the superclass
                    // `createTable`, unlike the hand-written create-and-index steps above.
                    DataUsageDatabaseDefinition.this.createTable(database, new ServerQuotaTrackingTable());
                }
                // No block exists for 37, so a database at version 36 or 37 begins its remaining
                // steps here.
                if (oldVersion < 38) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 38 upgrade");
                    // Adds only the attempt date for the MMC post. `post_to_mmc_date` came
                    // earlier, in step 10.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "attempt_post_to_mmc_date") + " integer not null default (0)");
                }
                if (oldVersion < 39) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 39 upgrade");
                    // The type given with each layer matches the column of the statement passed
                    // into it: " text null" for `promo_text_1`. The outer " integer null" below is
                    // appended for `display_sequence`.
                    String script = FormatHelper.addColumnThenNext(DataUsageDatabaseDefinition.addColumnStatement("licenses", "promo_text_1"),
                            " text null", DataUsageDatabaseDefinition.this, database, "licenses", "display_sequence");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, script + " integer null");
                }
                if (oldVersion < 40) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 40 upgrade");
                    // Both forwarded-request columns must exist before the update statements below
                    // can fill them.
                    String script = FormatHelper.addColumnThenNext(DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "forwarded_requests_total"),
                            " integer default 0 not null", DataUsageDatabaseDefinition.this, database, "domain_statistic", "last_post_forwarded_requests_total");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, script + " integer default 0 not null");
                    // Copies each row's compressed total into the new forwarded total. For
                    // example, a row with `compressed_requests_total` 12 gets
                    // `forwarded_requests_total` 12.
                    String migrateTotalsScript = "update domain_statistic set forwarded_requests_total=compressed_requests_total";
                    database.executeScript(migrateTotalsScript);
                    String migratePostTotalsScript = "update domain_statistic set last_post_forwarded_requests_total=last_post_compressed_requests_total";
                    database.executeScript(migratePostTotalsScript);
                    // The compressed totals are zeroed only after both copies, so the 12 from the
                    // example above survives in the forwarded column while its old column becomes
                    // 0. These update scripts are not caught here, and a failure stops the
                    // upgrade.
                    database.executeScript("update domain_statistic set compressed_requests_total=0");
                    database.executeScript("update domain_statistic set last_post_compressed_requests_total=0");
                }
                if (oldVersion < 41) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 41 upgrade");
                    // Both columns default to 0, so every existing wifi session row starts as not
                    // posted with no attempt date.
                    FormatHelper.addColumn("alter table wifi_session_count add column ", "posted_to_mmc", " integer default 0 not null", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table wifi_session_count add column ", "attempt_post_to_mmc_date", " integer default 0 not null", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 42) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 42 upgrade");
                    // Creates the network access point table and its `getIndexes` statements in
                    // the same pattern as steps 9 and 24.
                    TableSchema table = new NetworkAccessPointTable();
                    String tableScript2 = table.toString();
                    try {
                        database.executeScript(tableScript2);
                        if (table.getIndexes() != null) {
                            for (String createIndex4 : table.getIndexes()) {
                                try {
                                    // Any index failure, "already exists" or not, is only logged
                                    // as an error, and the loop moves on to the next index.
                                    database.executeScript(createIndex4);
                                } catch (SQLException indexException) {
                                    DataUsageDatabaseDefinition.LOGGER.error("DataUsageDatabaseDefinition.upgrade() version 42 add index for NetworkAccessPointTable error", (Throwable) indexException);
                                }
                            }
                        }
                    } catch (SQLException tableExists2) {
                        if (tableExists2.getMessage().contains("already exists")) {
                            DataUsageDatabaseDefinition.LOGGER.warn("Version 42 NetworkAccessPointTable already exists");
                        } else {
                            throw tableExists2;
                        }
                    }
                    // The foreign-id column is added after the table step, whether the table was
                    // just created or already existed.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "network_access_point_id") + " integer not null default (0)");
                }
                if (oldVersion < 43) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 43 upgrade");
                    // The `last_post_` twin of this counter is added separately in step 44.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "doubletapped_connections") + " integer not null default (0)");
                }
                if (oldVersion < 44) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 44 upgrade");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "last_post_doubletapped_connections") + " integer not null default (0)");
                }
                if (oldVersion < 45) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 45 upgrade");
                    // Three `wifi_session_count` columns in order: protected boosted, unprotected
                    // boosted, then `boosted_session_state`, which is completed and run on the
                    // next line.
                    String script = FormatHelper.addColumnThenNext(
                            FormatHelper.addColumnThenNext(DataUsageDatabaseDefinition.addColumnStatement("wifi_session_count", "protected_boosted_count"),
                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "wifi_session_count", "unprotected_boosted_count"),
                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "wifi_session_count", "boosted_session_state");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, script + " integer not null default (0)");
                }
                if (oldVersion < 46) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 46 upgrade");
                    // Six statements in order: `active_network` and `doubletap_winners` on
                    // `domain_statistic`, then the same pair on `user_statistics`, then on
                    // `monthly_statistics`.
                    String script = FormatHelper.addColumnThenNext(
                            FormatHelper.addColumnThenNext(
                                    FormatHelper.addColumnThenNext(
                                            FormatHelper.addColumnThenNext(
                                                    FormatHelper.addColumnThenNext(DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "active_network"),
                                                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "domain_statistic", "doubletap_winners"),
                                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "user_statistics", "active_network"),
                                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "user_statistics", "doubletap_winners"),
                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "monthly_statistics", "active_network"),
                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "monthly_statistics", "doubletap_winners");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, script + " integer not null default (0)");
                }
                if (oldVersion < 47) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 47 upgrade");
                    // Adds the `last_post_` twin of the `doubletap_winners` column that step 46
                    // gave `domain_statistic`.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "last_post_doubletap_winners") + " integer not null default (0)");
                }
                if (oldVersion < 48) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 48 upgrade");
                    // Existing rows read a signal level of 0.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "signal_level") + " integer not null default (0)");
                }
                if (oldVersion < 49) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 49 upgrade");
                    // Seven `domain_statistic` columns in order: `bond_mode`, the
                    // `lb_threshold_diff` pair, the `connections` pair and the `dt_switches` pair.
                    // The last one, `last_post_dt_switches`, is completed and run on the next
                    // line.
                    String script = FormatHelper.addColumnThenNext(
                            FormatHelper.addColumnThenNext(
                                    FormatHelper.addColumnThenNext(
                                            FormatHelper.addColumnThenNext(
                                                    FormatHelper.addColumnThenNext(
                                                            FormatHelper.addColumnThenNext(DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "bond_mode"),
                                                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "domain_statistic", "lb_threshold_diff"),
                                                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "domain_statistic", "last_post_lb_threshold_diff"),
                                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "domain_statistic", "connections"),
                                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "domain_statistic", "last_post_connections"),
                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "domain_statistic", "dt_switches"),
                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "domain_statistic", "last_post_dt_switches");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, script + " integer not null default (0)");
                }
                if (oldVersion < 50) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 50 upgrade");
                    // Pairs `provider_enabled` on licenses with
                    // `domain_statistic.doubletapped_connections`, a column that step 43 already
                    // adds. On a database that ran step 43, the final statement therefore targets
                    // an existing column, and `executeAddColumn` logs only a warning if the error
                    // says "duplicate column".
                    String script = FormatHelper.addColumnThenNext(DataUsageDatabaseDefinition.addColumnStatement("licenses", "provider_enabled"),
                            " integer null", DataUsageDatabaseDefinition.this, database, "domain_statistic", "doubletapped_connections");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, script + " integer not null default (0)");
                }
                if (oldVersion < 51) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 51 upgrade");
                    // Written as a full literal statement rather than built with
                    // `addColumnStatement`, and run through the same duplicate-tolerant helper.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, "alter table licenses add column trial_period_ms integer null");
                }
                if (oldVersion < 52) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 52 upgrade");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, "alter table licenses add column mmc_purchase_report integer null");
                }
                if (oldVersion < 53) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 53 upgrade");
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, "alter table licenses add column last_provider_expiration integer null");
                }
                if (oldVersion < 54) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 54 upgrade");
                    // Step 54 adds the blocked-request counter and its `last_post_` twin to all
                    // three statistics tables, six separate calls in all.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "requests_blocked", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "requests_blocked", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "requests_blocked", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table domain_statistic add column ", "last_post_requests_blocked", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "last_post_requests_blocked", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "last_post_requests_blocked", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    // This index is created through `executeScript` directly, so an error on it
                    // leaves `execute` and stops steps 55 to 58.
                    database.executeScript("create index idx_domain_statistic_bytes_in_from_cache on domain_statistic(bytes_in_from_cache)");
                }
                if (oldVersion < 55) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 55 upgrade");
                    // The dead-zone session counters start at 0 for every existing wifi session
                    // row.
                    FormatHelper.addColumn("alter table wifi_session_count add column ", "protected_deadzone_count", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table wifi_session_count add column ", "unprotected_deadzone_count", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 56) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 56 upgrade");
                    // The accelerated dead-zone counters follow the same pattern as the plain ones
                    // from step 55.
                    FormatHelper.addColumn("alter table wifi_session_count add column ", "protected_deadzone_accelerated_count", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table wifi_session_count add column ", "unprotected_deadzone_accelerated_count", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 57) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 57 upgrade");
                    // Adds `dns_lookups` to all three statistics tables with zero defaults.
                    FormatHelper.addColumn("alter table domain_statistic add column ", "dns_lookups", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table user_statistics add column ", "dns_lookups", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                    FormatHelper.addColumn("alter table monthly_statistics add column ", "dns_lookups", " integer not null default(0)", DataUsageDatabaseDefinition.this, database);
                }
                if (oldVersion < 58) {
                    DataUsageDatabaseDefinition.LOGGER.warn("Applying DB version 58 upgrade");
                    // Re-issues columns that steps 44, 45 and 46 already add: the `doubletapped`
                    // twin, the `active_network` and `doubletap_winners` pairs on three tables,
                    // and the three boosted wifi columns. Each wrapping layer passes the statement
                    // so far outward, and `boosted_session_state` is completed and run on the next
                    // line.
                    String script = FormatHelper.addColumnThenNext(
                            FormatHelper.addColumnThenNext(
                                    FormatHelper.addColumnThenNext(
                                            FormatHelper.addColumnThenNext(
                                                    FormatHelper.addColumnThenNext(
                                                            FormatHelper.addColumnThenNext(
                                                                    FormatHelper.addColumnThenNext(
                                                                            FormatHelper.addColumnThenNext(
                                                                                    FormatHelper.addColumnThenNext(DataUsageDatabaseDefinition.addColumnStatement("domain_statistic", "last_post_doubletapped_connections"),
                                                                                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "domain_statistic", "active_network"),
                                                                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "domain_statistic", "doubletap_winners"),
                                                                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "user_statistics", "active_network"),
                                                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "user_statistics", "doubletap_winners"),
                                                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "monthly_statistics", "active_network"),
                                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "monthly_statistics", "doubletap_winners"),
                                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "wifi_session_count", "protected_boosted_count"),
                                    " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "wifi_session_count", "unprotected_boosted_count"),
                            " integer not null default (0)", DataUsageDatabaseDefinition.this, database, "wifi_session_count", "boosted_session_state");
                    // A "duplicate column" error on this final statement is only logged as a
                    // warning, as with every call through `executeAddColumn`.
                    DataUsageDatabaseDefinition.executeAddColumn(DataUsageDatabaseDefinition.this, database, script + " integer not null default (0)");
                }
            }
        };
        ((SqlDatabase) database).execute(command);
    }
}
