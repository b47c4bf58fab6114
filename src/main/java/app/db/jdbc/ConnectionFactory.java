package app.db.jdbc;

import app.agent.db.mapping.CacheSchema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Hands out one lazily created database shared by all callers; the driver class name and username
 * passed to the constructor are not stored.
 */
public class ConnectionFactory implements ConnectionProvider {
	public final CacheSchema schemaCreator;
	public final String url;
	public Database database;

	public ConnectionFactory(String url, String driverClassName, String username,
			CacheSchema schemaCreator) {
		super();
		this.url = url;
		this.schemaCreator = schemaCreator;
	}

	@Override
	public synchronized Database get() throws SQLException {
		// Tables are created until a call succeeds; synchronization keeps concurrent first calls
		// from opening two connections.
		if (this.database == null) {

			// Connects with null user and password regardless of the constructor arguments.
			Connection connection = DriverManager.getConnection(this.url,
					(String) null, (String) null);
			JdbcDatabase jdbcDatabase = new JdbcDatabase(connection);
			// Assigned after createTables, so if schema creation throws, the next call tries again.
			this.schemaCreator.createTables(jdbcDatabase);
			this.database = jdbcDatabase;
		}
		return this.database;
	}

}
