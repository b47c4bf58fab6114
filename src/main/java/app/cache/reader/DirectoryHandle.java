package app.cache.reader;

/**
 * Handle to an open directory.
 */
public interface DirectoryHandle
{
	/**
	 * Returns the next entry name of the directory, or null at the end; when usElapsed has room,
	 * its first slot receives the time the read took, in microseconds.
	 */
	String listDirectory(long[] usElapsed);
}
