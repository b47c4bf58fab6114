/*
 * Maps a handle to its CacheStatisticsContext in a synchronized map. CacheEventListener adds
 * contexts with putContext, stamps them with markEnd and removes them directly from contexts.
 * getContext throws instead of returning null, so every caller must handle a missing handle.
 */
package app.cache.stats;

import app.cache.error.WrappedException;
import app.net.callbacks.HttpRequest;
import app.util.FormatHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CacheStatisticsMap {

  public final Map<Long, CacheStatisticsContext> contexts = Collections.synchronizedMap(new HashMap<>());

  /**
   * Any earlier context for the handle is replaced, and the return value is that earlier context,
   * or null.
   */
  public CacheStatisticsContext putContext(long handle, HttpRequest httpRequest, boolean fresh) {
    CacheStatisticsContext context = new CacheStatisticsContext(handle);
    context.requestHeaders = httpRequest;
    context.fresh = fresh;
    return this.contexts.put(handle, context);
  }

  public CacheStatisticsContext getContext(long handle) throws WrappedException {
    CacheStatisticsContext context = contexts.get(handle);
    if (context == null) {
      throw new WrappedException(FormatHelper.concat("No CacheStatisticsContext for handle=", handle));
    }
    return context;
  }

  /**
   * Stamps the wall-clock time in milliseconds; it throws the same exception as getContext when
   * the handle has no context.
   */
  public void markEnd(long handle) throws WrappedException {
    CacheStatisticsContext context = getContext(handle);
    context.endTimestamp = System.currentTimeMillis();
    contexts.put(handle, context);
  }

}
