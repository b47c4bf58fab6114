/*
 * Compresses data in two ways. zipFiles writes a list of files into one zip archive on disk,
 * naming each entry by the file's base name and stamping it with the file's modification time, and
 * gzipBytes gzips a string's bytes, encoded with TextUtils2.UTF8, in memory. In zipFiles the
 * continueOnError flag decides whether a file that cannot be opened or added is logged and skipped
 * or makes the method throw.
 */
package app.setup.auth;

import app.prefs.TextUtils2;
import app.logging.LoggerProvider;
import app.net.callbacks.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

public class ZipUtil {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ZipUtil.class.getName());


    public static void zipFiles(final File zipFile,
                                final List<String> filePathsToZip,
                                final boolean continueOnError) throws
            IOException {

        // The archive stream is closed on every exit, so a thrown error still closes the archive
        // file with the entries written so far.
        try (final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile)))) {

            for (final String filePath : filePathsToZip) {

                // Failing to open the file throws here, outside the inner try, so the outer catch
                // handles it.
                try (FileInputStream fis = new FileInputStream(filePath)) {
                    try {
                        // Only the part after the last separator is kept, so two paths with the
                        // same base name give duplicate entry names; putNextEntry rejects the
                        // second with a ZipException, which the IOException catch below handles.
                        final ZipEntry entry = new ZipEntry(filePath.substring(filePath
                                .lastIndexOf(File.separator) + 1));
                        entry.setTime(new File(filePath).lastModified());
                        zos.putNextEntry(entry);
                        try {
                            // A read error during the copy is logged and skipped even when
                            // continueOnError is false, and closeEntry in finally keeps whatever
                            // bytes were already written.
                            StreamUtils.copy(fis, zos);
                        } catch (IOException e) {
                            LOG.warn("Error reading file, skipping: " + filePath);
                        } finally {
                            zos.closeEntry();
                        }
                    } catch (FileNotFoundException | SecurityException e) {
                        if (continueOnError) {
                            LOG.warn("Error opening file for read, skipping: " + filePath);
                        } else {
                            throw e;
                        }
                    } catch (IOException e) {
                        if (continueOnError) {
                            LOG.warn("Zip exception: " + e);
                        }
                        else {
                            throw e;
                        }
                    }
                } catch (IOException e) {
                    if (continueOnError) {
                        LOG.warn("Error opening file for read, skipping: " + filePath);
                    } else {
                        throw e;
                    }
                }


            }
        }
    }

    /**
     * Gzips the bytes of a string
     * @param input the text to compress
     * @return the gzipped bytes
     */
    public static byte[] gzipBytes(String input) {
        byte[] compressed = null;

        // A null input throws NullPointerException here; an empty string still yields a complete
        // gzip stream with header and trailer.
        final byte[] uncompressedInput = input.getBytes(TextUtils2.UTF8);
        final int     length           = uncompressedInput.length;

        ByteArrayOutputStream baos = null;
        OutputStream          zos  = null;
        try {
            // Sized to the input length as a first guess; the buffer grows if needed.
            baos = new ByteArrayOutputStream(length);
            zos = new GZIPOutputStream(baos);

            zos.write(uncompressedInput);
            // Closing before toByteArray flushes the remaining compressed data and the gzip
            // trailer; reading the buffer first would give truncated output.
            zos.close();
            compressed = baos.toByteArray();
        } catch (IOException ex) {
            // The IOException is turned into an unchecked exception, so callers need not handle
            // it.
            throw new RuntimeException("ZipUtil exception zipping data.");
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return compressed;
    }

}
