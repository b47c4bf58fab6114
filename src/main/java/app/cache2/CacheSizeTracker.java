/*
 * Sets size once, at construction, from the timestamp field the StampProvider reports for the
 * cache root directory. If stamping fails, size is 0.
 */
package app.cache2;

import app.cache.error.WrappedException;
import app.cache.reader.StampProvider;
import app.logging.LoggerProvider;

import java.io.File;

import org.slf4j.Logger;

public class CacheSizeTracker {

	public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheSizeTracker.class.getSimpleName());
	
	public final StampProvider store;
	public final File cacheDir;

	public long size;

	public CacheSizeTracker(StampProvider store_) {
		store = store_;
		cacheDir = new File(CacheDirs.cacheRootDir());
		long result = 0;
		try {
			result = store.stamp(cacheDir).timestamp;
		} catch (WrappedException we) {
		}
		size = result;
	}
}
