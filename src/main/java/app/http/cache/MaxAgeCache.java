/*
 * Remembers when each account and key pair was last fetched, and reports how many seconds remain
 * in a window of a given number of hours after that fetch; a static check tells whether a response
 * carries any freshness header.
 */
package app.http.cache;

import account.store.Account2;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpResponse;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MaxAgeCache {

  /**
   * The map is access-ordered, so reads count as use, and once it holds more than 1024 entries the
   * least recently used pair is dropped; reads also take the lock because a get reorders entries.
   */
  public final HashMap<AbstractMap.SimpleImmutableEntry<Integer, String>, Long> lastFetchTimes = new LinkedHashMap<AbstractMap.SimpleImmutableEntry<Integer, String>, Long>(256, 0.75f, true) {
    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
      return size() > 1024;
    }
  };

  public static boolean isUncacheable(HttpResponse resp) {
    String cacheControl = resp.headers.getFirstValue(Headers.HeaderName.CACHE_CONTROL);
    return (resp.headers.getFirstValue(Headers.HeaderName.EXPIRES) == null)
            && (resp.headers.getFirstValue(Headers.HeaderName.LAST_MODIFIED) == null)
            && ((cacheControl == null) || (!cacheControl.matches("(?i).*max-age.*")));
  }

  /**
   * Returns 0 when the pair was never recorded or the window has passed; a fetch two hours ago
   * with hours=3 gives 3600.
   */
  public long getRemainingAge(Account2 account, String keyFor, int hours) {
    Long i;
    synchronized (lastFetchTimes) {
      i = lastFetchTimes.get(new AbstractMap.SimpleImmutableEntry<>(account.accountId, keyFor));
    }
    if (i == null) return 0;
    Date date = new Date(i);
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.add(Calendar.HOUR_OF_DAY, hours);
    long millis = c.getTime().getTime() - System.currentTimeMillis();
    return millis < 0 ? 0 : millis / 1000;
  }

  public void recordFetch(Account2 account, String keyFor) {
    synchronized (lastFetchTimes) {
      lastFetchTimes.put(new AbstractMap.SimpleImmutableEntry<Integer, String>(account.accountId, keyFor), System.currentTimeMillis());
    }
  }
}
