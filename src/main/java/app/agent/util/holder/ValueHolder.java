package app.agent.util.holder;

/**
 * A value that a database command sets for its caller to read after the command has run.
 */
public class ValueHolder<T> {
    /**
     * Not volatile; read it only after the command has completed.
     */
    public T value;
}
