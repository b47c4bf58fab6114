/*
 * Contract for a store of InputField entries keyed by string. It offers bulk read and write, a
 * membership test, single-key removal and a full clear. NullCacheStore implements it as a store
 * that keeps nothing.
 */
package f.g.q.cache;

import app.cache.error.SilentException;
import app.cache.error.WrappedException;
import f.g.setup.InputField;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;

public interface CacheStore {
    Map<String, InputField> getEntries();

    void putEntries(Map<String, InputField> cacheEntryMap) throws UnsupportedEncodingException, WrappedException, MalformedURLException, SilentException;

    boolean containsKey(String key);

    void clear();

    void removeKey(String key) throws UnsupportedEncodingException, WrappedException;
}
