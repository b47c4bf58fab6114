/*
 * Per-handle state for cache statistics: the request headers, the time the transfer ended and
 * whether the content is counted as fresh.
 */
package app.cache.stats;

import app.cache.error.WrappedException;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import net.jalvovia.util.HttpHelper;

public class CacheStatisticsContext {

  public HttpRequest requestHeaders = null;
  public Long endTimestamp = null;
  public boolean fresh = true;

  public CacheStatisticsContext(long handle) {
  }

  /**
   * Returns true when the response's content length is 0. If that length can't be read or is not
   * zero, it falls back to checking for a HEAD request method, and returns false when no request
   * headers are set.
   */
  public boolean isHead(HttpResponse response) {
    try {
      if (HttpHelper.getResponseContentLength(response) == 0)
        return true;
    } catch (WrappedException wex) {
    }
    try {
      if (requestHeaders == null)
        throw new WrappedException("No requestHeaders set");
      return requestHeaders.requestLine.method.equals("HEAD");
    } catch (WrappedException wex) {
      return false;
    }
  }

}
