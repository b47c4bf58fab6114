/*
 * Holds a logger and a HashSet of cache key strings, so each key is stored at most once.
 */
package app.cache;

import app.logging.LoggerProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class CacheKeyIndex
{
	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheKeyIndex.class.getSimpleName());
	public final Set<String> keys = new HashSet<>();

	public CacheKeyIndex()
	{
		new HashMap<>();
	}
}
