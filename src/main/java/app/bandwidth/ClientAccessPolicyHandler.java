package app.bandwidth;

import com.shared.base.common.core.internal.response.ResponseHelper;
import com.velledex.common.config.CacheResponseConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.account.match.AccountException;
import account.store.Account2;
import app.cache.key.AgentPreferences;
import app.cache.CacheUtil;
import app.response.canned.CannedResponse;
import app.cache.stats.CacheStats;
import app.extender.AppExtender;
import f.g.k.opencache.OpenCacheRequest;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;

public class ClientAccessPolicyHandler extends RequestHandler {
  public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ClientAccessPolicyHandler.class.getName());

  public ClientAccessPolicyHandler(final OpenCacheRequest request, final AppExtender context, final HandlerContext env, final String filePath) {
    super(request, context, env);
  }

  @Override
  public Response2 handle(final CacheStats session, final Account2 site, final AgentPreferences preferences) throws FileNotFoundException, IOException, AccountException {
    Response2 resp = null;
    try {
      GlobalConfig global = MoboConfigInstance.get().getGlobal();
      CacheResponseConfig clientAccessPolicy = global.getClientAccessPolicy();
      resp = CacheUtil.buildResponse(request, clientAccessPolicy.getResponse(request.url, request.header, environment.getAccountManager().getSyncPendingAccount().accountId), preferences, environment.getCache().version, environment.getIndex());
    } catch (Throwable t) {
      // WrappedException is logged at info as a non-optimized url; every other failure is logged
      // at warn with its stack trace.
      if(t instanceof WrappedException) {
        logger.info("URL not optimized, url=" + request.url);
      } else {
        logger.warn("Error handling request, url=" + request.url, t);
      }
      
      resp = new Response2(request, true);
      resp.notFound = true;
      ResponseHelper.writeCannedResponse(null, resp, CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url, environment, preferences);
    }

    return resp;
  }
}
