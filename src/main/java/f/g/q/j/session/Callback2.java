package f.g.q.j.session;

/**
 * Told by an object store after it created, updated or deleted an object.
 */
public interface Callback2<T> {
    /**
     * Called after the store has made the change, not before.
     */
    void onCreated(T object);

    void onUpdated(T object);

    void onDeleted(T object);
}
