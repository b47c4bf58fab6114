/*
 * Chooses a file path that does not yet name an existing regular file. A path that is free, or
 * that names a directory, is kept as given. An existing file gets a bracketed index before its
 * extension, trying 1 through 999 until a free name appears; otherwise construction throws
 * CacheException.
 */
package app.prefs;

import app.cache.error.CacheException;

import java.io.File;

public class UniqueFile {
    public final String path;
    public UniqueFile(String relPath) throws CacheException {
        File file = new File(relPath);
        if (file.exists() && file.isFile()) {
            String[] namePieces = null;
            final int lastDot = relPath.lastIndexOf('.');
            // A dot before the last separator belongs to a directory, so dir.d/file becomes
            // dir.d/file[1] rather than being split there.
            if (lastDot == -1 || lastDot < Math.max(relPath.lastIndexOf('/'), relPath.lastIndexOf(File.separatorChar))) {
                namePieces = new String[] { relPath, null };
            }
            else {
                try {
                    namePieces = new String[]{ relPath.substring(0, lastDot), relPath.substring(lastDot + 1) };
                }
                catch (IndexOutOfBoundsException ex) {
                    // leave pieces null
                }
            }

            if (namePieces != null) {
                for (int i = 1; i < 1000; i++) {
                    IndexedName indexedName = new IndexedName(namePieces, i);
                    file = new File(indexedName.path);
                    if (!file.exists()) {
                        break;
                    }
                }
            }
        }

        if (!file.exists() || !file.isFile()) {
            path = file.toString();
        }
        else {
            // Reached after all 999 indexes are taken, when file still names an existing file.
            throw new CacheException("Unable to construct unique filename for " + relPath);
        }
    }

    public String toString() {
        return path;
    }

    public static class IndexedName {
        public final String path;
        public IndexedName(String[] namePieces, int index) {
            // Builds base[index].ext, or base[index] when there is no extension; logs/run.txt with
            // index 2 gives logs/run[2].txt.
            path = namePieces[0] + '[' + String.valueOf(index) + ']'
                    + (namePieces[1] == null ? "" : "." + namePieces[1]);
        }

        public String toString() {
            return path;
        }
    }
}
