package app.prefs;

import java.io.File;
import java.io.IOException;

/**
 * A generic interface for merging the content of two or more Files.
 */
public interface FileMerger {
  /** @return the merged file */
  File mergeToFile(String dstPath, String[] paths) throws IOException;
}
