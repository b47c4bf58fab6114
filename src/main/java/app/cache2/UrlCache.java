package app.cache2;

/**
 * The URLs that the cache holds a response for.
 */
public interface UrlCache {
    /** True when a response for the URL is cached; withBody tells whether the request has a body. */
    boolean contains(String url, boolean withBody);
}
