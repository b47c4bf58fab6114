package app.di;

import com.velledex.cacheengine.AndroidDirectoryReader;

import app.cache.reader.DirectoryHandle;
import app.cache.reader.ReaderFactory;

import java.io.File;
import java.io.IOException;

/**
 * Opens directories through the native directory reader; the key is the modification-time
 * limit passed to the reader (null for none).
 */
public class DefaultDirectoryReaderFactory implements ReaderFactory {

    @Override
    public DirectoryHandle open(File directory, Long key) throws IOException {
        // A new reader on every call. Nothing is cached or shared between calls.
        return new AndroidDirectoryReader(directory, key);
    }
}
