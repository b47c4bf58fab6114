package app.cache.reader;

/**
 * Handle to an open directory.
 */
public interface DirectoryHandle
{
}
