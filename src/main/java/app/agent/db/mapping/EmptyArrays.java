/*
 * Holds one shared zero-length String array so callers can reuse it instead of allocating new
 * ones.
 */
package app.agent.db.mapping;

public class EmptyArrays {
    public static final String[] EMPTY_STRINGS = new String[0];

    public EmptyArrays() {
        super();
    }
}
