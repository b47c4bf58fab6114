package app.bandwidth;

import app.account.match.AccountException;
import account.store.Account2;
import app.cache.key.AgentPreferences;
import f.g.k.opencache.OpenCacheRequest;
import app.cache.stats.CacheStats;
import app.extender.AppExtender;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class RequestHandler {

  public final OpenCacheRequest request;
  public final HandlerContext environment;
  public final AppExtender context;

  public RequestHandler(final OpenCacheRequest urlInfo, final AppExtender context, final HandlerContext env) {
    this.request = urlInfo;
    this.context = context;
    this.environment = env;
  }

  public abstract Response2 handle(final CacheStats session, final Account2 site, final AgentPreferences preferences) throws FileNotFoundException, IOException, AccountException;

  /**
   * A component without "=" gets an empty value; a value with "=" inside keeps
   * only its first part; a later duplicate key wins.
   */
  public static Map<String, String> parseQuery(final String query) {
    String[] components = query.split("&");
    Map<String, String> parameters = new HashMap<String, String>();
    for (String component : components) {
      String[] pair = component.split("=", -1);
      String key = pair[0];
      String value = pair.length > 1 ? pair[1] : "";
      parameters.put(key, value);
    }
    return parameters;
  }

  public final OpenCacheRequest getRequest() {
    return request;
  }
}
