/*
 * Static helpers for the cache agent. They load an app's extender, and they build Response2
 * objects from canned, upstream or locally generated content. They also answer policy questions:
 * whether caching is allowed, whether an entry commits on close, whether traffic goes to the
 * compression proxy, and whether a response asked for no-cache. Each method works only on its
 * arguments and keeps no state beyond the logger.
 */
package app.cache;

import com.shared.base.common.core.internal.response.ResponseHelper;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;

import account.store.Account2;
import account.store.AccountHelper;
import app.bandwidth.AppSession;
import app.bandwidth.HandlerContext;
import app.bandwidth.Response2;
import app.cache.key.AgentPreferences;
import app.cache.manager.ManualModeController;
import app.cache.error.WrappedException;
import app.cache2.LazyLoader;
import app.extender.AppExtender;
import app.extender.ExtenderRegistry;
import app.logging.LoggerProvider;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpResponse;
import app.prefs.TextUtils2;
import app.response.canned.CannedResponse;
import app.cache.usage.AgentSettingsStore;
import f.g.k.opencache.OpenCacheRequest;
import net.jalvovia.util.HttpHelper;

import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;

public class CacheUtil
{
	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheUtil.class.getName());
	
	/**
	 * Returns null when app is null or the resolved config has no extender. It also returns null
	 * when loading fails with one of the three checked reflection exceptions, which are logged as
	 * warnings; runtime exceptions are logged as errors and rethrown.
	 */
	public static AppExtender loadAppExtender(Account2 app)
	{
		AppExtender result = null;
		try
		{
			if (app != null)
			{
				AppConfig.ExtenderConfig extenderDef = AccountHelper.resolveAppConfig(app).getExtender();
				if (extenderDef != null)
				{
					result = ExtenderRegistry.loadExtender(extenderDef.getImportName());
				}
			}
		}
		catch (IllegalAccessException e)
		{
			logger.warn("Util.getAppExtender", e);
		}
		catch (ClassNotFoundException e)
		{
			logger.warn("Util.getAppExtender", e);
		}
		catch (InstantiationException e)
		{
			logger.warn("Util.getAppExtender", e);
		}
		catch (RuntimeException e)
		{
			logger.error("Util.getAppExtender", e);
			throw e;
		}
		
		return result;
	}
	
	/**
	 * Serves the local response at cannedResponsePath. If writing it throws WrappedException, the
	 * generic not-found canned response is written instead, and contentType is cleared only on the
	 * first path.
	 */
	public static Response2 buildCannedResponse(OpenCacheRequest request, final String cannedResponsePath, HandlerContext m_session, AgentPreferences sp) throws IOException
	{
		Response2 prevResp = new Response2(request, true);
		prevResp.notFound = true;

		try
		{
			String url = request.url;
			ResponseHelper.writeResponse(null, prevResp, HttpHelper.loadLocalResponse(cannedResponsePath), url, sp, m_session.getCache().version, m_session.getIndex());
			prevResp.contentType = null;
		}
		catch(WrappedException ex)
		{
			ResponseHelper.writeCannedResponse(null, prevResp, CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url, m_session, sp);
		}

		return prevResp;
	}
	
	public static Response2 buildResponse(OpenCacheRequest request, HttpResponse resp, AgentPreferences sp, int requestTimeout, CacheManager cacheFiles)
	{
		Response2 prevResp = new Response2(request, true);
		prevResp.notFound = true;
		
		ResponseHelper.writeResponse(null, prevResp, resp, request.url, sp, requestTimeout, cacheFiles);
		return prevResp;
	}

	/**
	 * The header text is a constant, so a ParseException cannot come from input and is reported as
	 * an illegal state.
	 */
	public static Response2 buildLocalResponse(OpenCacheRequest request, String body, AgentPreferences sp, int requestTimeout, CacheManager cacheFiles)
	{
		Response2 prevResp = new Response2(request, true);
		prevResp.notFound = true;
		
		HttpResponse resp = null;
		try
		{
			resp = new HttpResponse("HTTP/1.1 200 OK\r\nServer: CacheAgent\r\nAccess-Control-Allow-Origin: *\r\n");
		}
		catch (ParseException e)
		{
			throw new IllegalStateException("Bad header");
		}

		resp.setBodyBytes(body.getBytes(TextUtils2.UTF8));
		// Per HTTP, private keeps shared caches from storing this generated response, and
		// max-age=0 makes it stale at once.
		resp.headers.addHeader(Headers.HeaderName.CACHE_CONTROL, "private,max-age=0");
		ResponseHelper.writeResponse(null, prevResp, resp, request.url, sp, requestTimeout, cacheFiles);
		
		return prevResp;
	}

	public static boolean isCachingAllowed(final Account2 appConfig, final AgentPreferences cp)
	{
		// The app config must allow for caching
		return (appConfig.getEnabled() && !cp.isDisabled());
	}

	/**
	 * The method check is case-sensitive, so only an exact GET uses the GET rule, matched on url
	 * and host; any other method uses the POST rule, which also matches the body. If the rule
	 * lookup throws WrappedException, the cache-wide setting is used, and if that throws too the
	 * answer is false.
	 */
	public static boolean isAlwaysCommitOnClose2(final Account2 app, final OpenCacheRequest request)
	{
		AppConfig appConfig = AccountHelper.resolveAppConfig(app);
		boolean isGet = request.header.requestLine.method.equals("GET");
		try
		{
			if (isGet)
			{
				String url = request.url;
				String host = request.headers;
				return appConfig.getCache().getGetConfig(appConfig.isUrlIgnoreCase(), url, host).isAlwaysCommitOnClose();
			}
			
			String url = request.url;
			String host = request.headers;
			String postBody = request.header.getBodyString();
			
			return appConfig.getCache().getPostConfig(appConfig.isUrlIgnoreCase(), url, host, postBody).isAlwaysCommitOnClose();
		}
		catch(WrappedException ex)
		{
			try
			{
				return appConfig.getCache().isAlwaysCommitOnClose();
			}
			catch(WrappedException ex2)
			{
				return false;
			}
		}
	}

	/**
	 * True only when the entry has a response carrying both the request URL and the request method
	 * headers.
	 */
	public static boolean hasRequestMetadata(CacheManager.Entry entry)
	{
		return entry.response != null
				&&
						(entry.response.headers.getFirstValue(Headers.HeaderName.MOBO_REQUEST_URL) != null
								&&
								entry.response.headers.getFirstValue(Headers.HeaderName.MOBO_REQUEST_METHOD) != null);
	}
	
	/**
	 * Returns true only when forwarding is enabled, SSL use is on and isForced is false. Either
	 * the settings store must match client and destination, or the auto-secure check must pass.
	 * Every other combination returns false, including forwarding without SSL.
	 */
	public static boolean shouldForward(DataCompressionProxyForwardingConfig dcpConfig, AgentSettingsStore settingsStorage, ManualModeController manualModeController, String client, String destination, boolean isForced)
	{
		if (!dcpConfig.isEnableForwarding())
		{
			return false;
		}
		
		boolean allowSslForwarding = dcpConfig.isUseSSL();
		if (allowSslForwarding)
		{
			if (!settingsStorage.matches(client, destination))
			{
				boolean isUserSecured = false;
				if (manualModeController.isAutoSecureEnabled())
				{
					// Accept a matching entry that is at most a minute old
					String currentSSID = manualModeController.ssidManager.getServerId();
					if (currentSSID == null)
					{
						currentSSID = "";
					}
					String requestedSSID = (client == null ? "" : client);
					// The client must equal the current non-empty SSID, ignoring case. A
					// last-update time of zero or less skips the age check; otherwise an update
					// 30000 ms old passes and one 90000 ms old fails.
					isUserSecured = (currentSSID.length() != 0 && requestedSSID.equalsIgnoreCase(currentSSID) &&
							(manualModeController.ssidManager.getLastUpdateTime() <= 0 ||
							System.currentTimeMillis() - manualModeController.ssidManager.getLastUpdateTime() <= 60000));
				}
				
				if (!isUserSecured)
				{
					return false;
				}
			}
			
			if (!isForced)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Any failure, including a failed cast of the context or loader, is logged and yields false.
	 * When disableCacheOnQuery is true, the headers are not parsed and the answer is also false.
	 */
	public static boolean isNoCacheRequested(HandlerContext handlerContext, HttpResponse resp)
	{
		boolean isNoCache = false;
		try
		{
			AppSession s = (AppSession)handlerContext;
			boolean disableCacheOnQuery = ((LazyLoader) s.preferencesLoader).get().disableCacheOnQuery;
			if (!disableCacheOnQuery)
			{
				CacheControlParser ccParser = new CacheControlParser(resp);
				isNoCache = ccParser.noCache;
			}
		}
		catch(Throwable t)
		{
			logger.warn("Error retrieving preferences: " + t.getMessage(), t);
		}
		
		return isNoCache;
	}
	
	public static boolean isZero(long val)
	{
		return val == 0l;
	}
}
