package app.core.common.time;

import android.os.StatFs;

import java.io.File;

import app.cache.error.WrappedException;
import app.cache.reader.FileStamp;
import app.cache.reader.StampProvider;

/**
 * Stamps a directory with the space still free on its file system (in bytes): the cache's size
 * tracker and statistics compare successive stamps to see the free space drop.
 */
public class FreeSpaceStampProvider implements StampProvider {

    @Override
    public FileStamp stamp(File name) throws WrappedException {
        try {
            StatFs stat = new StatFs(name.getPath());
            return new FileStamp(name.getName(), stat.getAvailableBytes());
        } catch (IllegalArgumentException e) {
            // StatFs fails this way when the path cannot be read.
            throw new WrappedException(e);
        }
    }
}
