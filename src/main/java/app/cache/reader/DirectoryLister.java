/*
 * Lists a directory's entries through a handle from the supplied ReaderFactory and returns the
 * accepted ones as File objects under that directory. Both listing methods open the handle with
 * the key, read names one at a time until null, filter each, and close the native handle in
 * finally. The handle must be an AndroidDirectoryReader, since both methods cast to it. Open or
 * read failures are logged, not thrown, so callers get an empty or partial list.
 */
package app.cache.reader;

import com.velledex.cacheengine.AndroidDirectoryReader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

public class DirectoryLister
{
	public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(DirectoryLister.class.getName());
	public final File directory;
	public final ReaderFactory readerFactory;
	/**
	 * Passed unchanged to ReaderFactory.open; the two-argument constructor leaves it null.
	 */
	public final Long key;
	public final boolean preserveTimes;

	public DirectoryLister(File directory, ReaderFactory readerFactory)
	{
		this.directory = directory;
		this.readerFactory = readerFactory;
		key = null;
		preserveTimes = false;
	}

	public DirectoryLister(File directory, ReaderFactory readerFactory, Long key, boolean preserveTimes)
	{
		this.directory = directory;
		this.readerFactory = readerFactory;
		this.key = key;
		this.preserveTimes = preserveTimes;
	}

	public List<File> listNames(FilenameFilter filter)
	{
		List<File> result = new LinkedList<File>();
		// A null directory or factory yields an empty list without touching the file system.
		if (null != directory && null != readerFactory)
		{
			DirectoryHandle handle = null;
			try
			{
				handle = readerFactory.open(directory, key);
				String name;
				// Passing null asks the handle for no timing value.
				while (null != (name = ((AndroidDirectoryReader) handle).listDirectory(null)))
				{
					if (filter.accept(directory, name))
					{
						result.add(new File(directory, name));
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing or unreadable directory is logged only at debug level, leaving the
				// list empty.
				if (LOG.isDebugEnabled())
				{
					LOG.debug("Cannot read " + directory);
				}
			}
			catch (IOException e)
			{
				// Any other I/O failure is warned, and names collected before it are still
				// returned.
				LOG.warn("Error getting DirectoryReader", e);
			}
			finally
			{
				// Handle stays null when open threw, so there is nothing to close.
				if (null != handle)
				{
					AndroidDirectoryReader.closeDirectory(((AndroidDirectoryReader) handle).handle);
				}
			}
		}
		return result;
	}

	public List<File> listFiles(FileFilter filter)
	{
		List<File> result = new LinkedList<File>();
		if (null != directory && null != readerFactory)
		{
			DirectoryHandle handle = null;
			// One-slot array that the handle refills on every read.
			long[] times = new long[1];
			try
			{
				handle = readerFactory.open(directory, key);
				String name;
				while (null != (name = ((AndroidDirectoryReader) handle).listDirectory(times)))
				{
					try
					{
						File file = new File(directory, name);
						// Only a positive value is applied, so zero leaves the file's time
						// untouched.
						if (preserveTimes && times[0] > 0)
						{
							file.setLastModified(times[0]);
						}
						if (filter.accept(file))
						{
							result.add(file);
						}
					}
					catch (Exception e)
					{
						// A failure on one entry skips just that name; the listing carries on.
						LOG.warn("Error analyzing file, ignoring: {}, {}", name, e.getMessage());
					}
				}
			}
			catch (FileNotFoundException e)
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug("Cannot read " + directory);
				}
			}
			catch (IOException e)
			{
				LOG.warn("Error getting DirectoryReader", e);
			}
			finally
			{
				if (null != handle)
				{
					AndroidDirectoryReader.closeDirectory(((AndroidDirectoryReader) handle).handle);
				}
			}
		}
		return result;
	}
}
