package app.cache.reader;

import java.io.File;
import java.io.IOException;

public interface ReaderFactory
{
	/**
	 * Open a directory for listing.
	 * @param directory   Directory to open.
	 * @param key         Optional key, may be null.
	 * @return            Handle to the opened directory.
	 */
	public DirectoryHandle open(File directory, Long key) throws IOException;
}
