package app.cache2;

/**
 * Told when a request without a matching account was served under the active account.
 */
public interface CacheListener {
    void onActiveAccountUsed(String url);
}
