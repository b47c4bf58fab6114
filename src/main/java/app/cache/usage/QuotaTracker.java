package app.cache.usage;

import java.sql.SQLException;

/**
 * The data quota the server granted: bytes left, set when the server hands out a new quota and
 * counted down as forwarded bytes are used.
 */
public interface QuotaTracker {
    long getQuotaRemaining() throws SQLException;

    void setQuotaRemaining(long remaining) throws SQLException;

    /** Adds {@code delta} (negative to use bytes up) and returns the new remainder. */
    long adjustQuotaRemaining(long delta) throws SQLException;
    /** Writes the remainder held in memory to the database (the aggregation pass calls it). */
    void flush() throws SQLException;
}
