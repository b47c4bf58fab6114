/*
 * Works out where a cached response's headers and body live inside a cache directory. The body
 * name comes from a map file when a datafile setting is on, and from the URL and suffix otherwise.
 * The resolver also creates the directory on demand.
 */
package app.cache;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.io.File;

import org.slf4j.Logger;

import account.store.Account2;
import app.cache.error.WrappedException;
import app.cache2.CacheDirs;
import app.cache2.CacheEntry;
import app.cache2.CacheMapFile;
import app.logging.LoggerProvider;

public class CacheFileResolver implements CacheFileFactory {
	public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheFileResolver.class.getName());


	/**
	 * With a null lookupKey no paths are built, and the pair has null files and hasBody false.
	 */
	public CacheFilePair resolve (Account2 account, String lookupKey, String suffix, String cacheDir) {
		boolean memoryMapped = false;
		File headersFile = null;

		File fname = null;

		if (lookupKey != null) {

			// A null account gives a null directory for the map file lookup.
			String dirname = (account == null) ? null : CacheDirs.accountDirFor(account.accountId);

			String mapped = null;

			memoryMapped = false;

			try {
				GlobalConfig prefs = MoboConfigInstance.get().getGlobal();

				// Either datafile setting sends the lookup through the map file; memoryMapped
				// becomes true only after readReference returns.
				if (prefs.getEnableDatafileContentDisposition()
						|| prefs.getEnableDatafileUrl()) {

					CacheMapFile mapFile = new CacheMapFile(lookupKey, dirname);
					mapped = mapFile.readReference();
					memoryMapped = true;
				} else {
					mapped = CacheEntry.fileNameFromUrl(lookupKey, suffix);
				}

			} catch (WrappedException e) {
				// A missing or unreadable map file falls back to the URL-derived name, and
				// memoryMapped stays false.
				mapped = CacheEntry.fileNameFromUrl(lookupKey, suffix);
			}

			String headersFilename = CacheEntry.joinName(lookupKey, "responseheaders");

			try {

				File dir = new File(cacheDir);
				// mkdirs returns false when the directory already exists, so existence is checked
				// before treating it as a failure.
				if (!dir.mkdirs()) {

					if (!dir.exists()) {
						throw new IllegalStateException("Unable to create cache dir: " + dir.getAbsolutePath());
					}
				}

				fname = new File(cacheDir, mapped);
				headersFile = new File(cacheDir, headersFilename);
			} catch (Exception e) {

				log.warn(e.getMessage(), e);

				// Any failure, including an uncreatable directory, leaves the pair without a
				// headers file.
				headersFile = null;
			}

			log.debug(mapped + " " + headersFilename);
		}

		return new CacheFilePair(headersFile, fname, memoryMapped);
	}

}
