/*
 * Wraps a native directory reader behind DirectoryHandle. The constructor opens a native handle
 * for the directory's absolute path, and listDirectory passes that handle, the path and the stored
 * age limit to the native read, converting the elapsed time it reports from milliseconds to
 * microseconds.
 */
package com.velledex.cacheengine;

import app.cache.reader.DirectoryHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AndroidDirectoryReader implements DirectoryHandle
{
	static
	{
		System.loadLibrary("mobo_prochelper_v1");
	}

	public static synchronized native long openDirectory(String pathname);

	public static synchronized native String readDirectory(long dh, String pathname, long maxAge, long[] duration);

	public static synchronized native void closeDirectory(long dh);

	public final long handle;
	public final File directory;
	public final long maxAge;	// -1 when no value was given

	public AndroidDirectoryReader(File directory, Long ifdirModified) throws IOException
	{
		if (directory == null)
		{
			throw new IOException("No directory specified");
		}
		// The native open returns -1 on failure, and the check comes after all final fields are
		// assigned.
		handle = openDirectory(directory.getAbsolutePath());
		this.directory = directory;
		this.maxAge = (ifdirModified == null) ? -1 : ifdirModified.longValue();
		if (handle == -1)
		{
			throw new FileNotFoundException("Unable to read " + directory);
		}
	}

	@Override
	public String listDirectory(long[] usElapsed)
	{
		// The one-element array lets the native call write back its elapsed milliseconds.
		long[] msElapsed = new long[] { 0 };
		String listing = readDirectory(handle, directory.getAbsolutePath(), maxAge, msElapsed);
		if (usElapsed != null && usElapsed.length > 0)
		{
			// Converts to microseconds, so 3 ms is reported as 3000.
			usElapsed[0] = (1000L * msElapsed[0]);
		}
		return listing;
	}
}
