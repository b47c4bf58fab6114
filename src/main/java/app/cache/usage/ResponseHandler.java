package app.cache.usage;

/**
 * Result callbacks with untyped payloads; callers must cast.
 */
public interface ResponseHandler {
    void onSuccess(Object result);

    void onError(Object err);

    void onComplete(Object result);

    /** Posts the event to every registered subscriber method taking its type. */
    void post(Object event);

    /** Registers the object's subscriber methods. */
    void register(Object subscriber);

    void unregister(Object subscriber);
}
