package app.cache.usage;

/**
 * Result callbacks with untyped payloads; callers must cast.
 */
public interface ResponseHandler {
    void onSuccess(Object result);

    void onError(Object err);

    void onComplete(Object result);
}
