package app.common;

/**
 * A running int total that a database command adds to for its caller.
 */
public class IntHolder {
    public int value;

    public void add(int amount) {
        value += amount;
    }
}
