package app.shared.text.builders;

import app.agent.db.mapping.DataUsageDatabaseDefinition;
import app.db.jdbc.Database;

/**
 * Column additions of the data usage schema's upgrade steps.
 */
public final class FormatHelper {

    private FormatHelper() {
    }

    /** Runs "prefix column suffix" as an add-column statement. */
    public static void addColumn(String prefix, String column, String suffix,
            DataUsageDatabaseDefinition definition, Database database) {
        DataUsageDatabaseDefinition.executeAddColumn(definition, database, prefix + column + suffix);
    }

    /**
     * Runs the statement head with its suffix, and returns the head of the statement that adds the
     * next table's column.
     */
    public static String addColumnThenNext(String statementHead, String suffix,
            DataUsageDatabaseDefinition definition, Database database, String nextTable,
            String nextColumn) {
        DataUsageDatabaseDefinition.executeAddColumn(definition, database, statementHead + suffix);
        return DataUsageDatabaseDefinition.addColumnStatement(nextTable, nextColumn);
    }
}
