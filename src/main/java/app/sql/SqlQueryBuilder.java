package app.sql;

import android.database.sqlite.SQLiteQueryBuilder;

/**
 * SELECT statements for the statistics queries, and the series names shown beside them.
 */
public final class SqlQueryBuilder {

    private SqlQueryBuilder() {
    }

    /** The SELECT statement for the table, columns and clauses; null clauses are left out. */
    public static String buildSelect(String table, String[] columns, String where, String groupBy,
            String having, String orderBy, String limit) {
        return SQLiteQueryBuilder.buildQueryString(false, table, columns, where, groupBy, having,
                orderBy, limit);
    }

    public static String select(String table, String[] columns, String where, String groupBy,
            String having, String orderBy, String limit) {
        return buildSelect(table, columns, where, groupBy, having, orderBy, limit);
    }

    /** The text trimmed, or the empty text for null. */
    public static String format(String text) {
        return text == null ? "" : text.trim();
    }
}
