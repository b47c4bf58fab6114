package app.agent.common.util;

/**
 * A running count that a database command adds to for its caller.
 */
public class Counter {
    public int count;

    public void add(int amount) {
        // Plain int, not synchronized; past Integer.MAX_VALUE the count wraps negative.
        count += amount;
    }
}
