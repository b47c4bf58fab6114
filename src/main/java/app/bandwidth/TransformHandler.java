/*
 * Serves a request by taking a response from the cache files and passing it through a chain of
 * ResponseRewriter objects. create checks the request and prepares a CacheLoader. When rewriters
 * exist it builds the handler with the loaded cached response; with none it throws
 * WrappedException before any cache file is read. handle applies the rewriters in list order and
 * writes the final response. CacheLoader finds the header and body files for a cache key and loads
 * them once.
 */
package app.bandwidth;

import com.velledex.common.config.AppConfig;

import app.account.match.AccountException;
import app.account.match.AccountLookup;
import app.account.match.AccountLookupApi;
import app.cache2.CacheKey;
import account.store.Account2;
import app.cache.key.AgentPreferences;
import app.cache.CacheFileFactory;
import app.cache.CacheFilePair;
import app.cache.ResponseRewriter;
import f.g.k.opencache.OpenCacheRequest;
import app.cache.stats.CacheStats;
import app.extender.AppExtender;
import app.net.callbacks.HttpResponse;
import app.cache.error.WrappedException;
import com.shared.base.common.core.internal.response.ResponseHelper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class TransformHandler extends RequestHandler {

	public final List<ResponseRewriter> transforms;
	public final HttpResponse response;

	public TransformHandler(HandlerContext context, OpenCacheRequest request, HttpResponse response, AppExtender env, List<ResponseRewriter> modifications) {

		super(request, env,context);

		this.response = response;
		this.transforms = modifications;
	}

	public static RequestHandler create(final Account2 account, final AppConfig config, final OpenCacheRequest request, HandlerContext context, AppExtender env) throws WrappedException, AccountException {

		// Any exception this check throws leaves create before any cache file is touched.
		ResponseHelper.checkRequest(account, config, request.request, request.url, true, false, null, context.getCache().connectionProbe);

		CacheLoader cachedLoader = new CacheLoader(account, config, request);

		List<ResponseRewriter> modifications = new LinkedList<ResponseRewriter>();

		if(modifications.size() == 0) {

			throw new WrappedException("No transforms available for request: " + request.toString());
		}

		// getResponse throws WrappedException when no cached headers can be read, so a handler is
		// never built without a base response.
		return new TransformHandler(context, request, cachedLoader.getResponse(context.getLookupStore()), env, modifications);
	}

	@Override
	public Response2 handle(final CacheStats cacheStats,
							   final Account2 account,
							   final AgentPreferences agentPreferences) throws FileNotFoundException,
			IOException, AccountException {

		AccountLookupApi accountLookup = environment.getHttpClient();
		boolean usingAccount = ((AccountLookup)accountLookup).enableAccount(account, environment.getCache().enabled);
		final Response2 response = new Response2(request, usingAccount);

		// The response starts marked not-found before writeResponse fills it in.
		response.setNotFound(true);

		HttpResponse mods = this.response;
		// Each rewriter receives the previous one's output: with rewriters A then B, B rewrites
		// A's result.
		for(ResponseRewriter modification : transforms) {
			mods = modification.rewrite(mods, request);
		}

		ResponseHelper.writeResponse(account, response, mods, request.url, agentPreferences, environment.getCache().version, environment.getIndex());
		return response;
	}

	public static class CacheLoader {

		public final Account2 request;
		public final AppConfig config;
		public final OpenCacheRequest requestInfo;
		public HttpResponse cachedResponse = null;

		public CacheLoader(Account2 request, AppConfig config, OpenCacheRequest requestInfo) {

			this.request = request;
			this.config = config;
			this.requestInfo = requestInfo;
		}

		/**
		 * Loads at most once per loader under its lock; a failed load throws and leaves
		 * cachedResponse null, so a later call tries again.
		 */
		public synchronized HttpResponse getResponse(final CacheFileFactory fs) throws WrappedException {

			if(cachedResponse == null) {

				cachedResponse = loadCachedResponse(fs);
			}

			return cachedResponse;
		}

		public final HttpResponse loadCachedResponse(final CacheFileFactory fs) throws WrappedException {

			// The key combines the account, URL, request headers, account label and config, and
			// AppSession.findCacheFiles locates the header and body files for it.
			CacheKey key = new CacheKey(request, requestInfo.url, requestInfo.header, request.getLabel(), config);
			final CacheFilePair cachedFiles = AppSession.findCacheFiles(fs, request, key.key, requestInfo.url);

			// prepare to read from cache files
			HttpResponse localResponse = null;
			BufferedInputStream is = null;

			// A missing headers file is ignored silently and other read errors are logged; in both
			// cases localResponse stays null.
			if(cachedFiles.headersFile != null) {
				try {
					localResponse = new HttpResponse(cachedFiles.headersFile);
				} catch(FileNotFoundException ex) {
					// no-op
				} catch(Exception ex) {
					CacheFilePair.log.warn("Error reading from cache", ex);

				}
			}

			// The body is read only when headers were parsed; a failed body read is logged and the
			// headers-only response is still returned.
			if(localResponse != null && cachedFiles.bodyFile != null) {
				try {
					is = new BufferedInputStream(new FileInputStream(cachedFiles.bodyFile));

					localResponse.readBody(is);

				} catch(FileNotFoundException ex) {
					// no-op
				} catch(IOException ex) {
					CacheFilePair.log.warn("Error reading from cache", ex);


				} finally {

					// Closed in finally whether or not reading succeeded; an error while closing
					// is only logged.
					if(is != null) {
						try {
							is.close();
						} catch(IOException ex) {

							CacheFilePair.log.warn("Error closing stream", ex);

						}
					}
				}
			}

			if(localResponse == null) {
				throw new WrappedException("No cached response");
			}
			return localResponse;
		}
	}
}
