/*
 * Wraps one cache file in a directory and manages its life: writing bytes, moving it to a final
 * name, linking it to a map file, or deleting it. Read-only entries are never written, moved or
 * deleted by these methods. Once setReference is called, moveTo writes a map file pointing at the
 * file instead of renaming it, and deleteIfUnused leaves the file alone.
 */
package app.cache2;

import app.cache.error.CacheException;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.prefs.UniqueFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

public class CacheEntry {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheEntry.class.getSimpleName());
    
	public File file;
	public String reference = null;
	public final boolean readOnly;
	public final String dirPath;

	/**
	 * Names the file after the hex url hash and stamp, with the given extension.
	 */
	public CacheEntry( final String dir, final int urlHash, final long urlStamp,
			final String fileExt, final boolean readOnly) throws NullPointerException {
	    // Example: urlHash 255 and urlStamp 16 with ext "body" give "ff10.body"; the hex parts are
	    // joined with no separator.
	    this(dir, joinName(Integer.toHexString(urlHash) + Long.toHexString(urlStamp), fileExt), readOnly);
	}

	public CacheEntry( final String dir, final String name, final boolean readOnly) throws NullPointerException {
	    final File file = new File(dir, name);
		this.dirPath = dir;
		this.file = file;
		this.readOnly = readOnly;
	}

	public CacheEntry( final String dirPath, File file_, final boolean readOnly) {
		this.dirPath = dirPath;
		this.file = file_;
		this.readOnly = readOnly;
	}

	
	public static String joinName(String base, String ext) {
	    return new StringBuilder(base).append('.').append(ext).toString();
	}
	
	public static String fileNameFromUrl(final String base, final String url) {
        String urlToUse = url;

        if (null != urlToUse) {
            final int fragmentIndex = url.lastIndexOf('#');
            if(fragmentIndex != -1)
                urlToUse = url.substring(0, fragmentIndex);
                
            final int paramIndex = urlToUse.lastIndexOf('?');
            if(paramIndex != -1)
                urlToUse = urlToUse.substring(0, paramIndex);
            
            final int pointIndex = urlToUse.lastIndexOf('.');
            final int delimIndex = urlToUse.lastIndexOf('/');

            String extension;
            // The dot must be neither first nor last and must follow the last slash, so the
            // extension belongs to the final path segment.
            if ((0 < pointIndex) && (pointIndex < (urlToUse.length() - 1))
                    && (pointIndex > delimIndex)) {
                // valid extension
                extension = urlToUse.substring(pointIndex + 1, urlToUse
                        .length());
                // no characters that are not allowed in file names
                if (extension.length() < 10 
                		&& extension.indexOf('<') == -1 && extension.indexOf('>') == -1
                		&& extension.indexOf(':') == -1 && extension.indexOf('"') == -1
                		&& extension.indexOf('/') == -1 && extension.indexOf('\\') == -1
                		&& extension.indexOf('|') == -1 && extension.indexOf('?') == -1
                		&& extension.indexOf('*') == -1)
                    return joinName(base, urlToUse
                            .substring(pointIndex + 1, urlToUse.length()));
            }
        }
        return joinName(base, "body");
	}

	public long moveTo(String name,boolean deleteExisting)
		throws SecurityException,
			NullPointerException {
		// Size is taken before any move and is what the method returns. Read-only entries report 0
		// and are left untouched.
		long size = readOnly ? 0 : file.length();
		if (!readOnly) {
			if (!file.exists()) {
				LOG.warn(file.getAbsolutePath()
						+ " doesn't exists, cannot rename");
				return 0;
			} else if(!writeMapFile()) {
			    File located = new File(dirPath,name);
			    if(deleteExisting && located.exists()) {
			    	if (!located.delete()) {
			    		LOG.debug("Unable to delete file " + name);
			    	}
			    }
				File targetFile = new File(dirPath, name);
				if (file.renameTo(targetFile)) {
					targetFile.setLastModified(System.currentTimeMillis());
				} else {
				    if (LOG.isDebugEnabled()) {
						final String errMsg =
								"Unable to rename file " + file.getName()
								+ " to " + targetFile.getPath();
						if (targetFile.getName().endsWith("requestheaders")) {
							LOG.trace(errMsg);
						}
						else {
							LOG.debug(errMsg);
						}
					}
					// delete the old file
					boolean fileDeleted = file.delete();
					if (fileDeleted == false) {
						LOG.debug("Unable to delete file " + file.getName());
					}
				}
				return size;
			}
		}
		return size;
	}
	
	/**
	 * Writes a map file named after the reference in dirPath, whose content is this file's current
	 * name. Returns false when no reference is set or the write fails.
	 */
	public boolean writeMapFile() {
		if(reference != null) {
			CacheMapFile map = new CacheMapFile(reference,dirPath);
			try {
				map.writeReference(file.getName());
				return true;
			} catch (WrappedException e) {
				LOG.warn("Unable to create mapfile for " + file.toString(),e);
			}
		}
		return false;
	}

	public void deleteIfUnused() throws SecurityException {
	    if (file.exists() && !readOnly && reference == null) {
	        boolean fileDeleted = file.delete();
	    	if (fileDeleted == false) {
	    		LOG.debug("Unable to delete file " + file.getName());
	    	}
	    }
	}
	
	public File getFile() {
	    return file;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * The reference is stored first and stays even if no rename succeeds. Up to five attempts
	 * rename the file to the path UniqueFile gives for dirPath/fileName. If the file does not
	 * exist, that path is adopted without renaming. After five failures the file keeps its old
	 * path and nothing is thrown.
	 */
	public void setReference(String reference, String fileName) throws CacheException {
		this.reference = reference;
		File candidate = new File(dirPath, fileName);
		for( int limit=0; limit<5; ++limit) {
			UniqueFile uniqueCandidate = new UniqueFile(candidate.toString());
			File newFile = new File(uniqueCandidate.path);

			if (!file.exists() || file.renameTo(newFile)) {
				file = newFile;
				return;
			} 
		}
	}

	/**
	 * Read-only entries ignore the call. A write failure propagates, while a close failure is only
	 * logged.
	 */
	public void writeBytes(final byte[] bytes, final boolean append) throws IOException {
		if (!readOnly) {
			OutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(file, append));
				out.write(bytes);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					    LOG.error("Error closing stream", e);
					}
				}
			}
		}
	}
}
