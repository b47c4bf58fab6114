/*
 * Decides, in the constructor, whether a cached response can be served without revalidation and
 * exposes the result through isFresh. Response Cache-Control supplies max-age, s-maxage, no-cache
 * and must-revalidate, and request Cache-Control supplies max-age, min-fresh and max-stale. The
 * request flags, an optional override max-age and the app's heuristic settings are also taken into
 * account. A freshness lifetime in seconds is taken from max-age, Expires minus Date, or a
 * heuristic. It is then adjusted by min-fresh and max-stale and compared with the age elapsed
 * since the caller's timestamp. Validator headers are kept for conditional requests.
 */
package app.cache;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.slf4j.Logger;

import account.store.Account2;
import app.logging.LoggerProvider;
import app.net.callbacks.Headers.HeaderName;
import app.net.callbacks.HttpDate;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.revalidation.RevalidationPolicy;

public class ResponseFreshness {
	
	public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(ResponseFreshness.class.getSimpleName());
	
    /**
     * currentTimeMillis is the reference point for age; the response counts as older the further
     * the current clock is past it.
     */
    public ResponseFreshness (HttpRequest request, HttpResponse response, CacheControlFlags requestFlags,
    		long currentTimeMillis, Account2 account, String url, Long overrideMaxAgeSecs,
    		AppConfig resolveAppConfig, boolean cannedPost, RevalidationPolicy helper) {
    		
		this.requestFlags = requestFlags;

		expiresHeader = response.headers.getFirstValue(HeaderName.EXPIRES);		
		etag = response.headers.getFirstValue(HeaderName.ETAG);		
		lastModifiedHeader = response.headers.getFirstValue(HeaderName.LAST_MODIFIED);

		// Expires counts as a validator here alongside ETag and Last-Modified.
		hasValidators = (expiresHeader != null) || (etag != null) || (lastModifiedHeader != null);
        
		this.overrideMaxAge = overrideMaxAgeSecs;
		
        if (overrideMaxAge != null) {
        	log.debug("overrideMaxAge=" + overrideMaxAge.longValue());
        }
		
		String cacheControl = response.headers.getFirstValue(HeaderName.CACHE_CONTROL);

		String responseMaxAge = null;
		String sMaxAge = null;

		boolean responseNoCache = false;
		boolean responseMustRevalidate = false;
		
		if (cacheControl != null) {
			
			// Each comma-separated token is trimmed and matched without regard to case; a value is
			// whatever follows the first '='.
			String[] parts = cacheControl.split(",");
			
			for (String part : parts) {
				
				part = part.trim();
				
				// For "public, Max-Age=600, s-maxage=300" this gives responseMaxAge "600" and
				// sMaxAge "300".
				if (part.matches("(?i)max-age.*") && part.indexOf('=') != -1) {
					
					responseMaxAge = part.substring(part.indexOf('=') + 1);
					
				} else if (part.matches("(?i)no-cache")) {
					responseNoCache = true;
					
				} else if (part.matches("(?i)must-revalidate")) {
					responseMustRevalidate = true;
					
				} else if (part.matches("(?i)s-maxage.*") && part.indexOf('=') != -1) {
					sMaxAge = part.substring(part.indexOf('=') + 1);
				}
			}
		}
		
		String requestCacheControl = request.headers.getFirstValue(HeaderName.CACHE_CONTROL);
		
		String requestMaxAge = null;
		String minFresh = null;
		String maxStale = null;
		
		boolean isUnrestrictedMaxStale = false;
		
		if (requestCacheControl != null) {
			
			String[] parts = requestCacheControl.split(",");
			
			for (String part : parts) {
				
				part = part.trim();
				
				if (part.matches("(?i)max-age.*") && part.indexOf('=') != -1) {
					
					requestMaxAge = part.substring(part.indexOf('=') + 1);
					
				} else if (part.matches("(?i)min-fresh.*") && part.indexOf('=') != -1) {
					minFresh = part.substring(part.indexOf('=') + 1);
					
				} else if (part.matches("(?i)max-stale.*")) {
					
					// A max-stale with no value allows any staleness; a valued one adds its
					// seconds to the lifetime later.
					if (part.indexOf('=') != -1 ) {
						maxStale = part.substring(part.indexOf('=') + 1);
						
					} else {
						isUnrestrictedMaxStale = true;
					}
				} 
			}
		}
		
		// If request max age is not more than the response's, use it
		if (requestMaxAge != null &&
			parseSeconds(requestMaxAge) <= parseSeconds(responseMaxAge) ) {
			
			if (log.isInfoEnabled()) {
				log.info("Overriding max-age with request max-age: " +
						"request_maxAge=" + requestMaxAge + " response_maxAge=" + responseMaxAge +
						" " + "url=" + url);
			}
			
			// parseSeconds turns a missing or bad value into 0. With request 60 and response 600,
			// 60 is used. With request 60 and no response max-age, 60 <= 0 fails and nothing
			// changes.
			responseMaxAge = requestMaxAge;
		}
		
        // s-maxage replaces any max-age, including a request one, and an override replaces both.
        // Request 60 with response max-age 600 and s-maxage 300 ends at 300.
        if (overrideMaxAge == null) {
        	if (sMaxAge != null) {
        		responseMaxAge = sMaxAge;
        	}
        } else {
        	responseMaxAge = overrideMaxAge.toString();
        }
        
		this.maxAge = responseMaxAge;
		this.noCache = responseNoCache;
		this.mustRevalidate = responseMustRevalidate;
		
		this.account = account;
		this.url = url;
		
		// Logs details only for POST requests flagged as forward/back navigation.
		if (log.isDebugEnabled() && requestFlags.forwardBack) {
			if (request.requestLine.method.equals("POST")) {
				String body = request.getBodyString();

				log.debug(new StringBuilder("Forward/back button set")
					.append("\nforceReloadIfNoExpiration  =").append(requestFlags.forceReloadIfNoExpiration)
					.append("\nexpiresMissing             =").append(expiresHeader == null || expiresHeader.length() == 0)
					.append("\nlastModifiedMissing        =").append(lastModifiedHeader== null || lastModifiedHeader.length() == 0)
					.append("\nrequest:")
					.append("\nmethod                     =").append(request.requestLine.method)
					.append("\npath                       =").append(request.requestLine.path)
					.append("\nrequestBodyLen             =").append(body == null ? 0 : body.length())
					.toString());
			}
		}

		// Forward/back navigation is always fresh, skipping every other check.
		if (requestFlags.forwardBack) {
			fresh = true;			
		} else {

        
    		// With an override max-age, the revalidation directives and the missing-expiration
    		// rule are ignored.
    		if (overrideMaxAge == null) {

                // Revalidation flags
                if ((responseMustRevalidate || responseNoCache || requestFlags.noStore)) {
                    // fresh is assigned before the early return, so every final field is set on
                    // this path.
                    fresh = false;
                    return;
                }

                if (requestFlags.forceReloadIfNoExpiration) {
                    if ((expiresHeader == null || expiresHeader.length() == 0)
                            && (lastModifiedHeader == null || lastModifiedHeader.length() == 0)) {
                        fresh = false;
                        return;
                    }
                }
    		}

			// An unrestricted max-stale is fresh whatever the age.
			if (isUnrestrictedMaxStale) {
				fresh = true;
			} else {
	            
	    		// 2. Calculate the 'freshness lifetime'
	
	    		long freshnessLifetime = 0; // freshness lifetime in seconds
	    		// Any failure while working out the lifetime, such as a non-numeric max-age,
	    		// leaves the lifetime at 0.
	    		try {

		    		if (maxAge != null) {
		
	                    freshnessLifetime = Long.parseLong(maxAge);
	                    
		    		} else if (expiresHeader != null) {
	                    expiresMillis = HttpDate.parseHttpDate(expiresHeader);;
	                    
	                    String dateHeader = response.headers.getFirstValue(HeaderName.DATE);
	
	                    dateMillis = (dateHeader == null)
	                        ? currentTimeMillis
	                        : HttpDate.parseHttpDate(dateHeader);
	
	                    // An Expires of 12:10:00 with a Date of 12:00:00 gives 600 seconds.
	                    // Without a Date the caller's timestamp stands in for it.
	                    freshnessLifetime = (expiresMillis - dateMillis)/1000;
	
		    		} else {

		    			boolean checkDisabled = resolveAppConfig.isUrlIgnoreCase();
		    			// The heuristic is used only when the global config allows it for this
		    			// URL, headers and body.
		    			if (globalConfig.getUseHeuristicCacheLifetime(
		    						checkDisabled, url, request.getHeaders(), request.getBodyString()
		    					)) {
		    				// Only canned posts get a heuristic lifetime; otherwise it stays 0 and
		    				// the response is stale.
		    				if (cannedPost) {
		    					try {

				    				heuristic = true;
				    				 // The heuristic is a tenth of the time since Last-Modified.
				    				 // For a file last modified 10 days (864000000 ms) earlier,
				    				 // that gives 86400 seconds.
				    				 lastModifiedMillis = HttpDate.parseHttpDate(lastModifiedHeader);

				    				// use heuristics
				                    freshnessLifetime = ((currentTimeMillis - lastModifiedMillis)/10)/1000;

		    					} catch (NullPointerException e) {

			    					// A NullPointerException while parsing falls back to the
			    					// revalidation policy's lifetime, based on the session
			    					// revalidation interval in hours.
			    					freshnessLifetime =
		                    			helper.freshnessFor (account, url,
		                    				 globalConfig.getSessionRevalidationIntervalHours()
		                    			);
		    					}
		    				}
		                }
		    		}

	    		} catch (Throwable e) {
	    			freshnessLifetime = 0;
	    		}
	
	            // Age is measured from the caller's timestamp and not from Date or Age headers; a
	            // clock behind that timestamp counts as age 0.
	            long apparentAge = System.currentTimeMillis() - currentTimeMillis;
	            
	            if (apparentAge < 0) {
	                apparentAge = 0;
	            }
	
	            // Integer division drops partial seconds. The final test is strict, so a lifetime
	            // of 0 is stale even at age 0.
	            long currentAge = apparentAge / 1000; // to seconds
	    		
	    		if (minFresh != null) {
	    			// min-fresh replaces the lifetime only when it is smaller. A lifetime of 600
	    			// with min-fresh=100 becomes 100, and an unparseable min-fresh becomes 0.
	    			if (parseSeconds(minFresh) < freshnessLifetime) {
	    				if (log.isInfoEnabled()) {
			    			log.info ("Request: min-fresh=" + minFresh + " old freshnessLifetime=" + freshnessLifetime);
		    			}
	    				freshnessLifetime = parseSeconds(minFresh);
	    			}
	    		}
	    		
	    		if (maxStale != null) {
	    			
	    			if (log.isInfoEnabled()) {
		    			log.info ("Request: max-stale=" + maxStale + " old freshnessLifetime=" + freshnessLifetime);
	    			}
	    			
	    			// max-stale extends the lifetime; 300 with max-stale=60 gives 360.
	    			freshnessLifetime += parseSeconds(maxStale);
	    		}
	    		
	    		// 4. Calculate if stale
	    		
	    		fresh = freshnessLifetime > currentAge;
			}
		}
	}
    /**
     * Set only when the lifetime came from Expires; both values stay 0 otherwise.
     */
    public long expiresMillis = 0;
    public long dateMillis = 0;
    
	/**
	 * Returns 0 for null or non-numeric text. Negative numbers are passed through unchanged.
	 */
	public final long parseSeconds(String maxAge2) {
		try{
			return Long.parseLong(maxAge2);
		} catch (Exception e) {
			return 0;
		}
	}

	public String getEtag () {
		return etag;
    }
	
	public boolean isFresh() {
        return fresh;
    }

	public String getLastModifiedHeader() {
        return lastModifiedHeader;
    }

	public boolean hasLastModified() {
        // An empty Last-Modified value counts as absent.
        return lastModifiedHeader != null && lastModifiedHeader.length() > 0;
    }

	public boolean hasValidators() {
        return hasValidators;
    }


	public final boolean hasValidators;
	public final String etag;
	public final String expiresHeader;
	public final String lastModifiedHeader;
	public final boolean fresh;
    public final String maxAge;
    /**
     * Field initializers run before the constructor body, so this is already set when the
     * heuristic branch reads it.
     */
    public final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
    
    public final boolean noCache;
    public final boolean mustRevalidate;
    public final CacheControlFlags requestFlags;
    public final Long overrideMaxAge;
    public final Account2 account;
    public final String url;

    /**
     * Filled only by the heuristic branch, which also sets heuristic to true before parsing.
     */
    public long lastModifiedMillis = 0;
	public boolean heuristic = false;

}
