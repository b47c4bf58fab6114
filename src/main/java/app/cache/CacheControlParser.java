/*
 * Reads a response's Cache-Control headers into two public results: whether the first header value
 * holds a bare no-cache directive, and which field names are listed in no-cache="..." directives
 * across all values.
 */
package app.cache;

import app.net.callbacks.Headers;
import app.net.callbacks.HttpResponse;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Parses a Cache-Control header into its
* various parts.
*/
public class CacheControlParser
{
	/**
	 * matches() must cover the whole value, so the quoted list has to end it; for
	 * no-cache="Set-Cookie,Via" the group is Set-Cookie,Via.
	 */
	public static final Pattern NO_CACHE_PATTERN = Pattern.compile("(?i).*no-cache=\"([^\"]+)\"");
	/**
	 * Stays null, not empty, when no value matches the pattern.
	 */
	public List<String> noCacheFields = null;
	public boolean noCache = false;
	
	public CacheControlParser(HttpResponse resp)
	{
		resp.headers.getFirstValue(Headers.HeaderName.MOBO_MAXAGE);
		
		String cacheControl = resp.headers.getFirstValue(Headers.HeaderName.CACHE_CONTROL);
		if (cacheControl != null)
		{
			String[] tkns = cacheControl.split(",");
			for (String tkn : tkns)
			{
				String token = tkn.trim();
				if (token.matches("(?i)max-age.*") && token.indexOf('=') != -1)
				{
					token.substring(token.indexOf('=') + 1);
				}
				else if (token.matches("(?i)no-cache"))
				{
					// Only a token that is exactly no-cache, in any case, sets this;
					// no-cache="a,b" is split above into no-cache="a and b", and neither matches.
					noCache = true;
				}
				else if (token.matches("(?i)must-revalidate"))
				{
				}
				else if (token.matches("(?i)s-maxage.*") && token.indexOf('=') != -1)
				{
					token = token.substring(token.indexOf('=') + 1);
				}
			}
		}
		
		Headers hdrs = resp.headers;
		if (hdrs != null)
		{
			List<String> ccVals = hdrs.getValues(Headers.HeaderName.CACHE_CONTROL);
			if (ccVals != null)
			{
				for (String ccVal : ccVals)
				{
					Matcher regexMatcher = NO_CACHE_PATTERN.matcher(ccVal);
					if (regexMatcher.matches())
					{
						String fieldNames = regexMatcher.group(regexMatcher.groupCount());
						// Names are not trimmed, so "a, b" yields a and " b".
						for (String fieldName : fieldNames.split(","))
						{
							if (noCacheFields == null)
							{
								noCacheFields = new LinkedList<>();
							}
							
							noCacheFields.add(fieldName);
						}
					}
				}
			}
		}
	}
}
