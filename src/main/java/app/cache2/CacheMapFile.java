/*
 * Stores, in a small text file named name plus ".responsemapfile" inside dir, the name of the
 * cache file that a reference currently points to. writeReference first deletes the previously
 * referenced file when it differs, then overwrites the map file. readReference returns the stored
 * name. I/O failures surface as WrappedException, except in removeStaleReference, which reports
 * them as false.
 */
package app.cache2;

import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;

public class CacheMapFile {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheMapFile.class.getName());
    
	public final String name;
	public final String dir;

	public CacheMapFile(String name, String dir) {
		this.name = name;
		this.dir = dir;
	}

	public String readReference() throws WrappedException {

		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(mapFile()));
			return in.readLine(); // This may be null for empty map file
		} catch (NullPointerException e) {
			throw new WrappedException("CacheMapFile not found",e);
		} catch (FileNotFoundException e) {
			throw new WrappedException("CacheMapFile error: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new WrappedException("CacheMapFile error: " + e.getMessage(), e);
		} finally {
			if(in != null)
				try {
					in.close();
				} catch (IOException e) {}
		}
	}


	/**
	 * Creates dir when it is missing. Throws when dir is null or cannot be created.
	 */
	public final File mapFile() throws WrappedException {
		if(dir == null)
			throw new WrappedException("No cacheDir given");
		File dirFile = new File(dir);
		if(!dirFile.exists() || !dirFile.isDirectory())
			if(!dirFile.mkdirs())
				throw new WrappedException("Unable to create directory: " + dir);
		return new File(dir, name + "." + "responsemapfile");
	}

	/**
	 * Returns the delete result when the old name differs ignoring case. Returns true when the
	 * names match or the map file is empty, and false when the map file cannot be read.
	 */
	public final boolean removeStaleReference(final String newRef) {
		try {
			String oldRef = readReference();
			if(LOG.isDebugEnabled())
				LOG.debug("newReference=" + newRef + " oldReference=" + oldRef);
			if(oldRef != null && !oldRef.equalsIgnoreCase(newRef))
				return new File(dir,oldRef).delete();
		} catch (WrappedException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
		return true;
	}

	public void writeReference(String ref) throws WrappedException {
		BufferedWriter out = null;
		try {
			// Must run before the FileWriter opens, since opening truncates the map file and the
			// old reference would be lost.
			removeStaleReference(ref);
			out = new BufferedWriter(new FileWriter(mapFile()));
			out.write(ref);
		} catch (NullPointerException e) {
			throw new WrappedException("CacheMapFile error: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new WrappedException("CacheMapFile error: " + e.getMessage(), e);
		} finally {
			if(out != null)
				try {
					out.close();
				} catch (IOException e) {}
		}
	}

}
