package app.prefs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.io.util.FileIO;
import app.cache.error.WrappedException;
import app.cache.reader.DirectoryLister;
import app.cache.reader.ReaderFactory;
import app.prefs.paths.AppPaths;

/**
 * Helper class for file I/O and reading raw data
 */
public class FileUtils {

    /** Apps files directories */
    public static final String[] storageDirs = {
            AppPaths.BIN_DIR.reportLines, AppPaths.USER_DIR.reportLines
    };

    /**
     * Read text lines from a file discarding those that do not match a given expression.
     */
    public static class LineFilterReader extends BufferedReader {
        /**
         * Null when the expression failed to compile. In that case readLine always returns null.
         */
        public Pattern pattern;

        public LineFilterReader(Reader reader, String expression) {
            super(reader);
            try {
                pattern = Pattern.compile(expression);
            } catch (PatternSyntaxException e) {
                pattern = null;
            }
        }

        /**
         * Returns the next line that fully matches the pattern, skipping the others. Returns null
         * at end of input.
         */
        public final String readLine() throws IOException {
            String line = null;
            if (pattern != null) {
                Matcher matcher = null;
                do {
                    line = super.readLine();
                    if (line != null) {
                        if (matcher == null) {
                            matcher = pattern.matcher(line);
                        } else {
                            matcher.reset(line);
                        }
                    }
                } while (line != null && !matcher.matches());
            }
            return line;
        }
    }

    /**
     * Copies src file to dst file. If the dst file does not exist, it is created
     * 
     * @throws IOException
     * @param src the file to be copied
     * @param dst the file to be copied to
     */
    public static void copyFile(File src, File dst, boolean onlyIfNewer) throws IOException {
        // With onlyIfNewer set, the copy still runs when the timestamps are equal. The destination
        // is truncated before writing.
        if ((!onlyIfNewer) || (!dst.exists()) || (dst.lastModified() <= src.lastModified())) {
            if (!dst.exists()) {
                dst.createNewFile();
            }
            try (FileChannel source = new FileInputStream(src).getChannel();
                    FileChannel destination = new FileOutputStream(dst).getChannel()) {
                // A single transferFrom call. The result is not checked for a short transfer.
                destination.transferFrom(source, 0, source.size());
            }
        }
    }

    /**
     * Copy any files from a given source dir in the filesystem that match the {@code regex} argument
     * 
     * @return A count of all files copied
     */
    public static int copyMatchingFiles(String path, String regex, String dstPath)
            throws WrappedException {
        File dir = new File(path);
        File dst = new File(dstPath);

        if (!dir.exists() || !dir.canRead()) {
            // Only the source is checked for readability. The destination is only checked for
            // existence.
            throw new WrappedException("Invalid folder: " + path);
        }
        if (!dst.exists()) {
            throw new WrappedException("Invalid folder: " + dstPath);
        }

        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }

        // An invalid regex throws PatternSyntaxException here. Pattern.compile never returns null,
        // so p is never null.
        Pattern p = Pattern.compile(regex);

        for (File src : files) {
            if (src.isFile() && (p == null || p.matcher(src.getName()).matches())) {
                try {
                    copyFile(src, new File(dst, src.getName()), false);
                    count++;
                } catch (IOException e) {
                    // A file that fails to copy is skipped and is not counted.
                    continue;
                }
            }
        }
        return count;
    }

    /**
     * Recursively delete files in the given directory
     * 
     * @throws WrappedException on error
     * @return number of files deleted
     */
    public static int deleteDirectory(String path, boolean deleteRootDir, final ReaderFactory readerFactory) throws WrappedException, SecurityException {
        File dir = new File(path);
        if (!dir.exists()) {
            return 0;
        }

        if (!dir.isDirectory()) {
            throw new WrappedException("Not a dir: " + path);
        }

        final AtomicInteger deleted = new AtomicInteger();
        DirectoryLister lister = new DirectoryLister(dir, readerFactory, 0L, false);
        lister.listFiles(new FileFilter() {
            public boolean accept(File child) {
                if (child.isDirectory()) {
                    try {
                        deleted.addAndGet(deleteDirectory(child.toString(), true, readerFactory));
                    } catch (WrappedException e) {

                    }
                } else if (child.delete()) {
                    deleted.getAndIncrement();
                }
                // Returning false keeps the lister from collecting entries. Deletion happens as a
                // side effect of the filter.
                return false;
            }
        });

        if (deleteRootDir) {
            dir.delete();
        }

        return deleted.get();
    }

    /**
     * Does the app have the originally installed binary version of a specific binary
     * 
     * @param type A Named type
     * @return True only if the file exists in storage. This does not verify the binary's sanity.
     */
    public static boolean hasBinary(String type) throws IOException, WrappedException {
        for (String dir : storageDirs) {
            // Joins by plain string concatenation, so each storage dir must end with a separator.
            if (new File(dir + type).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strip the extension off any given file
     * 
     * @param path absolute or relative path
     * @return the filename (relative) of the file minus any extension
     */
    public static String stripExtension(File path) {
        String name = path.getName();
        int ext = name.lastIndexOf('.');
        // A leading dot (".bashrc") or a trailing dot ("a.") is kept. "a.tar.gz" becomes "a.tar".
        if (ext > 0 && ext < name.length() - 1 && ext > name.lastIndexOf(File.separatorChar)) {
            return name.substring(0, ext);
        }
        return name;
    }

    /**
     * @return the extension of the given filename
     * @param name
     * @throws WrappedException if name has no extension
     */
    public static String getExtension(String name) throws WrappedException {
        int ext = name.lastIndexOf('.');
        // A leading dot or a trailing dot counts as no extension. Example: "x.txt" gives "txt".
        if (ext <= 0 || ext >= name.length() - 1) {
            throw new WrappedException("No extension found");
        } else {
            return name.substring(ext + 1, name.length());
        }
    }

    /**
     * @return the filename without its trailing extension
     */
    public static String removeExtension(File f) {
        String name = f.getName();

        // Remove the extension.
        int extPos = name.lastIndexOf('.');
        // Unlike stripExtension, this also strips a leading dot, so ".bashrc" becomes "".
        if (extPos != -1) {
            name = name.substring(0, extPos);
        }
        return name;
    }
    
    /**
     * Reads the first line break of a file.
     *
     * @param f The file to check.
     * @return The line break, or {@code null} if the file contains no line break.
     */
    public static String readFirstLineBreak(File f) throws IOException {
        // The loop stops on available(), so a stream that reports 0 early ends the search. Bytes
        // are read as single chars, not decoded.
        String lineBreak = "";

        // Read two consecutive characters; if they are CR/LF or LF/CR they could represent a line
        // break spanning two characters.

        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(f))) {
            while (in.available() > 0) {
                char c = (char) in.read();

                if (c == '\n' || c == '\r') {
                    lineBreak += c;

                    if (in.available() > 0) {
                        char c2 = (char) in.read();

                        // "\r\n" or "\n\r" gives two characters. A doubled "\n\n" is kept as a
                        // single "\n".
                        if (c2 != c && (c2 == '\r' || c2 == '\n')) {
                            // We found the 2nd character of a two-character line break.
                            // We break, so we return a 2-character String.
                            lineBreak += c2;
                        }
                    }

                    // The line break is complete, break now.
                    break;
                }
            }
        }

        return lineBreak.isEmpty() ? null : lineBreak;
    }

    /**
     * Base64 encode the contents of a file
     * 
     * @param src The file to encode
     * @return A the results of the encoding or null on error
     */
    public static String encodeFileBase64(String src) {
        byte[] data = null;
        try {
            data = FileIO.readBytes(new File(src));
        } catch (IOException e) {
            return null;
        }
        // Reads the whole file into memory before encoding.
        return Base64Util.toAscii(Base64Util.encode(data));
    }

    /**
     * Read a file from known app binary storage
     * 
     * @param filename name of the file
     * @return the file contents
     * @throws IOException on error
     * @throws WrappedException if the file does not exist in any storage directory
     */
    public static byte[] readFromStorage(String filename) throws IOException, WrappedException {
        IOException err = null;
        // Directories are tried in storageDirs order, and the first readable copy wins. A read
        // error moves on to the next directory and is reported only if none succeed.
        for (String storage : storageDirs) {
            File dstfile = new File(storage + filename);
            if (!dstfile.exists()) {
                continue;
            }
            try {
                return FileIO.readBytes(dstfile);
            } catch (IOException e) {
                err = e;
            }
        }
        if (err == null) throw new WrappedException("File " + filename + " does not exist in " + Arrays.toString(storageDirs));
        throw err;
    }

    /**
     * Write file data to known app binary storage
     * 
     * @param filename name of the file.
     * @param data file content
     * @throws IOException on error
     */
    public static File writeToStorage(String filename, byte[] data) throws IOException {
        IOException err = null;
        // Writes to the first directory that accepts the file. The later directories are not
        // written.
        for (String storage : storageDirs) {
            File dstfile = new File(storage + filename);
            try {
                FileIO.writeBytes(dstfile, data);
                return dstfile;
            } catch (IOException e) {
                // Try next location
                err = e;
            }
        }
        Diagnostics.assertTrue(err != null);
        throw err;
    }
}
