package f.g.q.j.database;

import app.db.jdbc.Database;

/**
 * Opens the app's statistics and cache database.
 */
public interface DatabaseFactory {
    Database openDatabase();
}
