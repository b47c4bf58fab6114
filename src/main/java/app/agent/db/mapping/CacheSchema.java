/*
 * Contract that a database definition fulfils: it creates, drops, validates and upgrades tables on
 * a Database, and names the file, database and version that the database is opened with.
 */
package app.agent.db.mapping;

import app.db.jdbc.Database;

import java.sql.SQLException;

public interface CacheSchema {
public void createTables(Database database) throws SQLException;

public void dropTables(Database database) throws SQLException;

public String getDatabaseFilename();

public String getDatabaseName();

public int getDatabaseVersion();

public boolean isValid(Database database) throws SQLException;

public void upgrade(Database database, int oldVersion, int newVersion) throws SQLException;
}
