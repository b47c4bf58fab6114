/*
 * Chooses the handler for a cache read by trying three builders in turn: an offline response
 * handler, then a transform handler, then a plain CacheRequestHandler. An earlier builder that
 * does not apply throws WrappedException (the transform one may also throw AccountException), and
 * the next one is tried. A RuntimeException from the last builder is logged and rethrown.
 */
package app.cache;

import app.account.match.AccountException;
import app.account.match.AccountLookup;
import account.store.Account2;
import account.store.AccountHelper;
import app.bandwidth.CacheRequestHandler;
import app.bandwidth.HandlerContext;
import app.bandwidth.OfflineResponseHandler;
import app.bandwidth.RequestHandler;
import app.bandwidth.TransformHandler;
import f.g.k.opencache.OpenCacheRequest;
import app.cache.error.WrappedException;
import app.extender.AppExtender;
import app.logging.LoggerProvider;

import com.velledex.common.config.AppConfig;

import org.slf4j.Logger;

public class CacheReadHandlerFactory {

	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheReadHandlerFactory.class.getSimpleName());

	public RequestHandler createReadHandler(HandlerContext context, Account2 request, OpenCacheRequest cacheRequest) {
		
		AppConfig config = AccountHelper.resolveAppConfig(request);
		AppExtender extender = CacheUtil.loadAppExtender(request);
		// The context's HTTP client must be an AccountLookup, or this cast fails; the resulting
		// flag is only used by the offline handler.
		boolean accountEnabled = ((AccountLookup) context.getHttpClient()).enableAccount(request, context.getCache().enabled);
		try {
			return OfflineResponseHandler.create(accountEnabled, config, cacheRequest, context, extender);
		} catch (WrappedException notFound) {
			try {
				return TransformHandler.create(request, config, cacheRequest, context, extender);
			} catch (WrappedException | AccountException notHandled) {
				// do nothing proceed to CacheRequestHandler
			}
		}
		try {
			// This is the fallback when neither handler above could be built.
			return new CacheRequestHandler(context, cacheRequest, extender);
		} catch (RuntimeException e) {
			logger.warn("Error creating OpenCacheReadHandler", e);
			throw e;
		}

	}

}
