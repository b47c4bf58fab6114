/*
 * Implements CacheStore as a no-op: writes, removals and clears are dropped, so nothing is ever
 * stored.
 */
package f.g.q.cache;

import app.cache.error.SilentException;
import app.cache.error.WrappedException;
import f.g.setup.InputField;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;

public class NullCacheStore  implements CacheStore {

    @Override
    public Map<String, InputField> getEntries() {
        // Returns null rather than an empty map, so callers must check for null before iterating.
        return null;
    }

    @Override
    public void putEntries(Map<String, InputField> cacheEntryMap) throws UnsupportedEncodingException, WrappedException, MalformedURLException, SilentException {

    }

    @Override
    public boolean containsKey(String key) {
        // Always false, in line with nothing ever being stored.
        return false;
    }

    @Override
    public void clear() {

    }

    @Override
    public void removeKey(String key) throws UnsupportedEncodingException, WrappedException {

    }
}
