/*
 * Builds cache directory paths under the app cache directory and removes directories. purgeDir
 * first renames a directory to a unique "_purge" name under the cache root, which frees its
 * original path at once. It then deletes that renamed directory either on the calling thread or on
 * a low-priority daemon thread.
 */
package app.cache2;

import account.store.Account2;
import app.cache.error.WrappedException;
import app.cache.reader.ReaderFactory;
import app.logging.LoggerProvider;
import app.prefs.FileUtils;
import app.prefs.paths.AppPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

import org.slf4j.Logger;

public class CacheDirs {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheDirs.class.getName());
    
	public static final Random RANDOM = new Random();

	/**
	 * Synchronized so concurrent callers do not interleave the exists check and mkdirs.
	 */
	public static synchronized void ensureCacheDir() throws FileNotFoundException {
	    final File cacheDir = new File(cacheRootDir());
        if ((!cacheDir.exists()) && (!cacheDir.mkdirs())) {
            throw new FileNotFoundException("Unable to create directory "
                    + cacheDir);
        }
	}
	
	/** Returns path to the cache directory for the specified account. */
	public static String accountDirFor(final int acct) {
		return cacheRootDir() + "/acct" + acct;
	}

	public static String accountDirFor(final Account2 acct) {
		return accountDirFor(acct.accountId);
	}

	public static String cacheRootDir() {
		return AppPaths.CACHE_DIR + "Cache";
	}

    public static int purgeDir(final File file, final int purgeFlag, final boolean wait, final ReaderFactory reader) throws IllegalAccessException {
        try {
            // A one-element array lets the anonymous Runnable store the delete result, since
            // captured locals must be effectively final.
            final int result[] = {0};
            if (file.exists()) {
                File temp = new File(cacheRootDir() + "/_purge" + purgeFlag
                		+ '-' + RANDOM.nextInt());
                // If the rename fails, the original directory is deleted in place, and recurse is
                // then false.
                if (!file.renameTo(temp)) {
                    LOG.error("Can't rename cache dir, deleting files directly: from=" + file + " to=" + temp);
                    temp = file;
                }
                // 'temp' is not changed after the rename, so a final copy is captured
                final File theFile = temp;
                final boolean recurse = !theFile.equals(file);
                final Runnable purgeRunner = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result[0] = FileUtils.deleteDirectory(theFile
                                    .getAbsolutePath(), recurse, reader);
                        } catch (WrappedException we) {
                        }
                    }
                };
                // With wait, the caller gets the deleteDirectory result, or 0 if it threw
                // WrappedException. Without it, the call returns -1 at once and the background
                // result is discarded.
                if (wait)
                    purgeRunner.run();
                else {
                    result[0] = -1;
                    Thread purgeThread = new Thread(purgeRunner);
                    purgeThread.setPriority(Thread.MIN_PRIORITY);
                    purgeThread.setDaemon(true);
                    purgeThread.start();
                }
            }
            // A missing directory returns 0 without deleting anything. Any exception above is
            // rethrown as IllegalAccessException carrying only its message.
            return result[0];
        } catch(Exception e) {
            throw new IllegalAccessException(e.getMessage());
        }
    }
}
