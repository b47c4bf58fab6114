package f.g.q.j.session;

/**
 * Told when a stored object is created, updated or deleted.
 */
public interface Callback2<T> {
    void onCreated(T object);

    void onUpdated(T object);

    void onDeleted(T object);
}
