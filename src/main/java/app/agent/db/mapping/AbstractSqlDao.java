/*
 * Keeps one database handle per DAO, fetched from the connection provider. open() and flush() both
 * replace the handle with a fresh one from the provider and flush it. runInTransaction passes a
 * command to that handle, and close() releases it. Subclasses query through the public connection
 * field, so open() or flush() must run before any query or runInTransaction call.
 */
package app.agent.db.mapping;

import f.g.q.j.database.DatabaseCommand;
import f.g.q.j.database.DbOperations;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.Database;

import java.sql.SQLException;

public abstract class AbstractSqlDao implements DbOperations {
    public Database connection;
    public final ConnectionProvider connectionSource;

    public AbstractSqlDao(final ConnectionProvider source) {
        connectionSource = source;
    }

    @Override
    public void open() throws SQLException {
        flush();
    }

    @Override
    public void flush() throws SQLException {
        this.connection = connectionSource.get();
        connection.flush();
    }

    @Override
    public void runInTransaction(DatabaseCommand command) throws SQLException {
        connection.execute(command);
    }

    /**
     * Closes the connection, if one was obtained.
     */
    @Override
    public void close() {
        // close the connection
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // close() declares no checked exception, so a failure while closing is rethrown
                // unchecked instead.
                throw new RuntimeException(e);
            }
        }
    }
}
