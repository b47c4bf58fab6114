/*
 * Describes a database as a name, file name, version and fixed list of table schemas, and applies
 * that description to a Database. createTables passes each table's create script, indexes and
 * initialization statements to one execute call per table. dropTables drops each table, logging
 * failures and moving on. isValid checks every column of every table and adds missing columns with
 * alter table, so running a validity check can change the schema.
 */
package app.agent.db.mapping;

import app.db.jdbc.Database;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.schema.Column;
import app.db.schema.ForeignKeyColumn;
import app.db.schema.TableSchema;
import app.logging.LoggerProvider;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public abstract class SimpleSQLDatabaseDefinition implements CacheSchema {

    /**
     * This substring is looked for in SQLException messages. An add that fails because the column
     * is already there counts as proof that the column exists.
     */
    public static final String ERROR_DUPLICATE_COLUMN = "duplicate column";
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(SimpleSQLDatabaseDefinition.class.getSimpleName());
    private final String databaseName;
    private final String databaseFilename;
    private final int databaseVersion;
    private final List<TableSchema> databaseTables;

    /**
     * Construct a new SQL database definition.
     *
     * @param databaseName     The name of this database.
     * @param filename         The database file's name.
     * @param databaseVersion  The database's version number.
     * @param databaseTableDef The table definitions.
     */
    public SimpleSQLDatabaseDefinition(final String databaseName,
                                       final String filename,
                                       final int databaseVersion,
                                       final TableSchema[] databaseTableDef) {
        this.databaseName = databaseName;
        databaseFilename = filename;
        this.databaseVersion = databaseVersion;
        // The array is cloned, so later changes to the caller's array are not seen. The
        // unmodifiable wrapper stops changes through getTableDefinitions.
        this.databaseTables = Collections.unmodifiableList(Arrays.asList(databaseTableDef.clone()));
    }

    /**
     * Returns true when the column shows up in a one-row query of the table, or when an attempt to
     * add it reports a duplicate column. Otherwise it tries to add the column and returns the
     * outcome described at each return.
     */
    private boolean doesColumnExist(Database database,
                                    final TableSchema table,
                                    final Column column) {
        try {
            Boolean cntObject;
            // LIMIT 0,1 asks for at most one row from offset 0. The mapper reports whether the
            // result's columns include the column's name.
            cntObject = (Boolean) database.queryRequired("SELECT * FROM " + table.getTableName() + " LIMIT 0,1",
                    new RowMapper() {
                        @Override
                        public Object mapRow(RowReader reader) throws SQLException {
                            return reader.findColumn(column.name) != -1;
                        }
                    });

            // if there is a value returned, then we know that this column name exists.
            if (cntObject) {
                return true;
            }
        } catch (Exception e) {
            if (!e.getMessage().contains("No result from query")) {
                LOGGER.error(new StringBuilder("doesColumnExist() ")
                        .append(table.getTableName())
                        .append(" error querying for column: ")
                        .append(column.name)
                        .toString(), e);
            }
        }
        // The column was not found; try to add it now
        if (column instanceof ForeignKeyColumn) {

            // For a foreign key, the existence check and the add are made against the table passed
            // in and the column's own name.
            ForeignKeyColumn foreignKeyColumn = (ForeignKeyColumn) column;
            try {
                Boolean cntForeignKeyObject = (Boolean) database.queryRequired("SELECT * FROM " + table.getTableName() + " LIMIT 0,1",
                        new RowMapper() {
                            @Override
                            public Object mapRow(RowReader reader) throws SQLException {
                                return reader.findColumn(column.name) != -1;
                            }
                        });

                // if there is a value returned, then we know that this column name exists.
                if (cntForeignKeyObject) {
                    return true;
                }
            } catch (Exception e) {
                if (!e.getMessage().contains("No result from query")) {
                    LOGGER.error(new StringBuilder("doesColumnExist() ")
                            .append(table.getTableName())
                            .append(" error querying for Foreign Key column: ")
                            .append(column.name)
                            .toString(), e);
                }
            }

            // The foreign key column is always added as a nullable integer, whatever the declared
            // column type is.
            final String foreignKeyStr = new StringBuilder("alter table ")
                    .append(table.getTableName())
                    .append(" add column ")
                    .append(column.name)
                    .append(" integer null")
                    .toString();

            try {
                database.executeScript(foreignKeyStr);
                // A foreign key column that was just added is reported as existing, so isValid
                // does not mark its table invalid.
                return true;
            } catch (SQLException e) {
                if (e.getMessage().contains(ERROR_DUPLICATE_COLUMN)) {
                    return true;
                }

                LOGGER.error("doesColumnExist() Error executing the following statement: " + foreignKeyStr, e);
                return false;
            }
        } else {
            // Builds, for example, "alter table stats add column hits INTEGER null" for a column
            // named hits whose type has sqlName INTEGER.
            final String alterStr = new StringBuilder("alter table ")
                    .append(table.getTableName())
                    .append(" add column ")
                    .append(column.name)
                    .append(" ")
                    .append(column.type.sqlName)
                    .append(" null")
                    .toString();

            try {
                database.executeScript(alterStr);

                // the column was missing and has just been added, so report it as not existing.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("doesColumnExist() Altering table with new column was missing: " + alterStr);
                }
                return false;
            } catch (SQLException e) {
                if (e.getMessage().contains(ERROR_DUPLICATE_COLUMN)) {
                    return true;
                }

                // Any other failure to add the column reports it as missing, so isValid marks the
                // table invalid.
                LOGGER.error("doesColumnExist() Error executing the following statement: " + alterStr, e);
                return false;
            }
        }
    }

    /**
     * Statements run in order within one execute call: first the create script from
     * table.toString(), then the indexes, then the initialization statements, since the latter two
     * need the table. Null index or initialization arrays are skipped.
     */
    public void createTable(
            final Database database,
            final TableSchema table) throws SQLException {
        database.execute(() -> {
            database.executeScript(table.toString());
            // Create any indexes defined for the table
            String[] indexes =  table.getIndexes();
            if(indexes != null){
                for (String index : table.getIndexes()) {
                    database.executeScript(index);
                }
            }
            if (table.getInitializations() != null) {
                for (String sql : table.getInitializations()) {
                    database.executeScript(sql);
                }
            }
        });
    }

    @Override
    public void createTables(Database database) throws SQLException {
        final List<TableSchema> tableSchemas = getTableDefinitions();
        for (TableSchema table : tableSchemas) {
            createTable(database, table);
        }
    }

    @Override
    public void dropTables(Database database) {
        final List<TableSchema> tableSchemas = getTableDefinitions();
        for (TableSchema table : tableSchemas) {
            try {
                database.executeScript("DROP TABLE IF EXISTS " + table.getTableName());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("dropTables() Table dropped successfully {}", table.getTableName());
                }
            } catch (SQLException e) {
                LOGGER.error("dropTables() table drop error", e);
            }
        }
    }

    @Override
    public final String getDatabaseFilename() {
        return databaseFilename;
    }

    @Override
    public final String getDatabaseName() {
        return databaseName;
    }

    @Override
    public final int getDatabaseVersion() {
        return databaseVersion;
    }

    public List<TableSchema> getTableDefinitions() {
        return databaseTables;
    }

    /**
     * Checks every column, even after one fails, so each missing column is logged and added in a
     * single pass. A plain column added here still makes this call return false; a second call
     * would then find it and return true.
     */
    @Override
    public boolean isValid(Database database) {
        boolean valid = true;

        final List<TableSchema> tables = getTableDefinitions();
        for (TableSchema table : tables) {
            Boolean tableValid = true;
            for (Column column : table.getColumnDefinitions()) {
                if (!doesColumnExist(database, table, column)) {
                    LOGGER.warn("SimpleSQLDatabaseDefinition.isValid() {} table does NOT contain column: {} ", table.getTableName(), column.name);
                    tableValid = false;
                }
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("SimpleSQLDatabaseDefinition.isValid() Table: {} = {}", table.getTableName(), (tableValid ? "Valid" : "Invalid"));
            }
            //roll up the result to the top...
            valid &= tableValid;
        }

        return valid;
    }
}
