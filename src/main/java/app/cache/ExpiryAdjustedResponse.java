package app.cache;

import app.net.callbacks.Headers.HeaderName;
import app.net.callbacks.HttpDate;
import app.net.callbacks.HttpResponse;

import app.util.FormatHelper;

import java.text.ParseException;

/**
 * Copy of a response that adds "no-cache" to the Cache-Control header when no
 * max-age is given and the Expires header is not later than the Date header
 * (or cannot be parsed).
 * Will not alter the "expires" header.
 */
public class ExpiryAdjustedResponse extends HttpResponse
{	
	public ExpiryAdjustedResponse(HttpResponse r) throws ParseException
	{
		// The body is passed as null here and set only after the headers are adjusted.
		super(r.statusLine.statusCode, r.statusLine.reasonPhrase, null, null);
		String cc = r.headers.getFirstValue(HeaderName.CACHE_CONTROL);
		// Any max-age mention, in any letter case, leaves the response untouched.
		if ((cc == null || !cc.matches("(?i).*max-age.*"))) {
			String expired = r.headers.getFirstValue(HeaderName.EXPIRES);
	        if (expired != null) { 
	        	// an unparsable Expires counts as past; a missing Date leaves it as not expired
	        	boolean expiredInPast = false;
	        	try {
					// Equal dates count as expired, so an Expires equal to Date forces
					// revalidation.
					expiredInPast = HttpDate.parseHttpDate(expired) <=  
							HttpDate.parseHttpDate(r.headers.getFirstValue(HeaderName.DATE));
				} catch (ParseException e) {					
					expiredInPast = true;
				} catch (NullPointerException e) {					
				}
				
				// force to revalidate on each access
				if (expiredInPast) { 
					if (cc != null) {						
						cc = FormatHelper.concat(FormatHelper.concat(cc, ", "), "no-cache");
					} else {
						cc = "no-cache";
					}
					// This writes into the source response's headers, which this copy then shares.
					r.headers.setHeader(HeaderName.CACHE_CONTROL, cc);								        		
				}
	        }
		}
		
		// The headers object is shared with the source response, not copied.
		this.headers = r.headers;
		this.setBodyBytes(r.getBytes2());
	}
}
