package app.cache;

import account.store.Account2;
import account.store.AccountHelper;
import app.cache.error.WrappedException;
import app.cache.key.AgentPreferences;
import app.logging.LoggerProvider;
import app.net.callbacks.HttpRequest;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachePostConfig;

import org.slf4j.Logger;

/**
 * Decides whether a request may be cached. A configured max-age override is available
 * from {@link #getMaxAgeOverride()} (null means no override).
 *
 */
public class CacheabilityChecker {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheabilityChecker.class.getName());

    public final AgentPreferences cacheMode;
    public Long maxAgeOverride = null;

    public CacheabilityChecker(AgentPreferences cacheMode) {
        this.cacheMode = cacheMode;
    }
    
    public Long getMaxAgeOverride() {
    	return this.maxAgeOverride;
    }

    /**
     * Checks whether the request is cacheable. A POST is only cacheable when
     * <code>requestUrl</code>, the request text and <code>cacheKey</code> match a configured
     * cached POST. A matching POST configuration may clear the account's freshness window and,
     * in intelligently fresh mode, set the max-age override.
     * 
     * @param compressionState
     * @param account
     * @param requestUrl
     * @param request
     * @param cacheKey
     * @return false when the account is missing or the POST is not configured as cacheable
     */
    public boolean checkCacheable(CompressionProxyState compressionState, Account2 account, String requestUrl, HttpRequest request, String cacheKey) {
    	maxAgeOverride = null;
    	if (account == null) {
    		return false;
    	}
        String requestMethod = null;
      // A request whose method is null throws at the equals check below.
      requestMethod = request.requestLine.method;

        boolean iscachable = true;
        
        AppConfig appConfig = AccountHelper.resolveAppConfig(account);
        // One-element array filled by isCachedPost with the matching POST configuration.
        CachePostConfig[] config = new CachePostConfig[] { null };
        // Non-POST methods stay cacheable here without a configuration lookup.
        if (requestMethod.equals("POST") && !appConfig.isCachedPost(requestUrl, request.toString(), cacheKey, config)) {
            	logger.debug("Request not cachable, method = " + requestMethod + " url = " + requestUrl + " headers = " + request.getHeaders());
                iscachable = false;
        }
        
        // Applies whenever a configuration was found, even if it marked the POST uncacheable.
        if (config[0] != null) {
            if (config[0].isClearFreshnessWindow()) {
                // Zero stored under the account id clears its freshness window.
                compressionState.sizes.put(account.accountId, 0L);
            }
            if (this.cacheMode.freshnessMode == AgentPreferences.FreshnessMode.INTELLIGENTLY_FRESH) {
    			try {
    				// No override is set for this call if this throws.
    				maxAgeOverride = config[0].getMaxAge();
    				logger.debug("Max-age override configured: request=" + requestUrl + " maxAgeOverride=" + maxAgeOverride);
    			} catch (WrappedException e) {
    				// ignored: no override applied
    			}
            }
        }

        return iscachable;
    }
}
