/*
 * Runs deleteDirectory recursively on each entry of the list, whose elements must be File objects.
 * The list size is read once before the loop. A WrappedException is logged and reported through
 * Diagnostics.assertTrue(false).
 */
package app.cache2;

import app.cache.error.WrappedException;
import app.cache.reader.ReaderFactory;
import app.prefs.Diagnostics;
import app.prefs.FileUtils;

import java.io.File;
import java.util.List;

public class PurgeTask implements Runnable {

	public final List files;
	public final ReaderFactory context;

	public PurgeTask(List files_, ReaderFactory context_) {
		files = files_;
		context = context_;
	}

	@Override
	public void run() {
		final List tfiles = files;
		final int fsize = tfiles.size();
		for(int i=0;i<fsize;++i) {
			final File theFile = (File) tfiles.get(i);
        	try {
        	    FileUtils.deleteDirectory(theFile.getAbsolutePath(), true, context);
        	}
        	catch(WrappedException we) {
        		CacheDirs.LOG.error("purgeCacheDir Failed:", we);
        		Diagnostics.assertTrue(false);
        	}
		}
	}

}
