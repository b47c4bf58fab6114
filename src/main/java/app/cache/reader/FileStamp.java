package app.cache.reader;

/**
 * Holds a stamp for a file.
 */
public class FileStamp
{
	final public long timestamp;

	/**
	 * The name is ignored; only the time is kept.
	 */
	public FileStamp(String name, long timestamp)
	{
		this.timestamp = timestamp;
	}
}
