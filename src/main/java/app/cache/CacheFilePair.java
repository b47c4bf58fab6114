/*
 * Holds the headers file and the body file of one cache entry. The directory of the entry is taken
 * from the headers file.
 */
package app.cache;

import java.io.File;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

public class CacheFilePair {
	public final File headersFile;
	/**
	 * Left non-final because CacheManager.Entry repoints it after linking a body into the account
	 * directory.
	 */
	public File bodyFile;
	/**
	 * CacheFileResolver passes true here only when the body name came from a map file.
	 */
	public final boolean hasBody;
	public boolean complete;
	public final static Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheFilePair.class.getName());
		

	public CacheFilePair (File headersFile, File bodyFile, boolean hasBody) {
		super();
		this.complete = false;
		this.headersFile = headersFile;
		this.bodyFile = bodyFile;
		this.hasBody = hasBody;
	}
	/**
	 * Dereferences headersFile, so the pair must have a non-null headers file.
	 */
	public String getDirectory () {
		return headersFile.getParent();
	}
	
	public File getBodyFile() {
		return bodyFile;
	}
	
	public File getHeadersFile() {
		return headersFile;
	}

}
