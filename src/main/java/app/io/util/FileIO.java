package app.io.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole-file reads, writes and copies.
 */
public final class FileIO {

    private FileIO() {
    }

    public static byte[] readBytes(File file) throws IOException {
        // Loads the whole file into memory.
        return Files.readAllBytes(file.toPath());
    }

    /** Writes {@code data} to {@code file}, replacing what it held. */
    public static void writeBytes(File file, byte[] data) throws IOException {
        // Opening truncates the file, so a failed write leaves it short, not as it was.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void writeText(File file, String text) throws IOException {
        writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Copies {@code from} over {@code to}. */
    public static void copy(File from, File to) throws IOException {
        // from and to must be different files, because opening to truncates it before anything is
        // read.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }

    /** Deletes {@code dir} and everything under it. */
    public static void deleteDirectory(File dir) throws IOException {
        // listFiles() is null when dir is not a directory or cannot be listed. Then only dir
        // itself is deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // isDirectory() follows symbolic links, so a link to a directory has its target's
                // contents deleted.
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else if (!child.delete()) {
                    throw new IOException("Unable to delete " + child);
                }
            }
        }
        // The directory goes last, once it is empty. A missing dir throws.
        if (!dir.delete()) {
            throw new IOException("Unable to delete " + dir);
        }
    }
}
