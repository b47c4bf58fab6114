package app.bandwidth;

import com.velledex.common.config.AppConfig;

import app.account.match.AccountException;
import app.account.match.AccountLookup;
import account.store.Account2;
import account.store.AccountHelper;
import app.cache2.CacheKey;
import app.cache.key.AgentPreferences;
import app.cache.CacheFilePair;
import app.cache.CacheUtil;
import app.cache.stats.CacheStats;
import app.extender.AppExtender;
import f.g.k.opencache.OpenCacheRequest;
import app.prefs.TextUtils2;
import app.logging.LoggerProvider;
import app.net.callbacks.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class LookupKeyHandler extends RequestHandler {
  public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(LookupKeyHandler.class.getName());

  /**
   * Typed as Object but is a String, so the map lookup by it still works.
   */
  public static final Object REQUEST_URL_KEY = "request_url";

  public LookupKeyHandler(final OpenCacheRequest request, final AppExtender context, final HandlerContext env, final String filePath) {
    super(request, context, env);
  }

  @Override
  public Response2 handle(final CacheStats requestSession, final Account2 site, final AgentPreferences preferences) throws FileNotFoundException, IOException, AccountException {
    URL url = new URL(request.url);

    // A url without a query parses as no parameters, so its request line is echoed.
    Map<String, String> parameters = parseQuery(url.getQuery() == null ? "" : url.getQuery());

    String output = null;
    String requestUrlParam = parameters.get(REQUEST_URL_KEY);
    // Uses the platform default charset for decoding.
    String requestUrl = requestUrlParam == null ? null : URLDecoder.decode(requestUrlParam);
    // The body is expected to be a complete raw HTTP request for requestUrl; without one the
    // handler echoes this request's line.
    if (requestUrl != null && request.hasBody()) {
      try {
        String body = request.header.getBodyString();
        // Normalizes newlines to CRLF before parsing. A body that already contains CRLF keeps
        // its single "\r\n".
        body = body.replaceAll("\r?\n", "\r\n");
        HttpRequest httpRequest2 = new HttpRequest(new ByteArrayInputStream(body.getBytes(TextUtils2.UTF8)));
        String httpMethod2 = httpRequest2.requestLine.method;
        org.json.simple.JSONObject map = new org.json.simple.JSONObject();
        try {
          AccountLookup accountLookup = (AccountLookup)environment.getHttpClient();
          Account2 accountDetails = null;

          accountDetails = accountLookup.getAccountOrThrow("", requestUrl, preferences);

          final AppConfig config = AccountHelper.resolveAppConfig(accountDetails);
          CacheKey ret = new CacheKey(accountDetails, requestUrl, httpRequest2, accountDetails.getLabel(), config);

          CacheFilePair filePair = AppSession.lookupCacheFiles(environment.getLookupStore(), accountDetails, ret.key, requestUrl);

          map.put("lookupkey", ret.key);
          map.put("cache_hit", filePair.headersFile.exists());

          {
            HashMap<String, String> irr = new org.json.simple.JSONObject();
            irr.put("original", httpRequest2.getHeaders());
            irr.put("filtered", ret.debugRequest == null ? "" : ret.debugRequest);
            map.put("headers", irr);
          }

          if (httpMethod2.equalsIgnoreCase("POST")) {
            HashMap<String, String> bodies = new org.json.simple.JSONObject();
            bodies.put("original", httpRequest2.getBodyString());
            bodies.put("filtered", ret.getBody());

            map.put("postbody", bodies);
          }

          {
            HashMap<String, String> urlObj = new org.json.simple.JSONObject();
            urlObj.put("original", requestUrl);
            urlObj.put("filtered", ret.requestUrl);
            map.put("url", urlObj);
          }

          // The result is wrapped as a one-element JSON array.
          output = "[" + org.json.simple.JSONObject.toJSONString(map) + "]";
        } catch (Exception e) {

          output = "Error looking up key for " + requestUrl;
          output += (e.getMessage());
          logger.error(output, e);
        }
      } catch (Exception e2) {
        output = "Error creating httprequest " + e2.getMessage() + "Request body: ' " + request.header.getBodyString() + " '";

        logger.error("Error creating httprequest {}\nRequest body: ' {} '", e2.getMessage(), request.header.getBodyString());
      }
    } else {
      output = request.header.requestLine.toString();
    }

    // output is never null at this point, because every branch assigns it.
    if (output == null) {
      return CacheUtil.buildLocalResponse(this.request, "no post data", preferences, environment.getCache().version, environment.getIndex());
    } else {
      return CacheUtil.buildLocalResponse(this.request, output, preferences, environment.getCache().version, environment.getIndex());
    }
  }
}
