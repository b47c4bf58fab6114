package app.cache.reader;

import app.cache.error.WrappedException;

import java.io.File;

/**
 * Creates a stamp for a file.
 */
public interface StampProvider
{
	/**
	 * @param name     The file to stamp.
	 * @return         The stamp for the file.
	 */
	public FileStamp stamp(File name) throws WrappedException;
}
