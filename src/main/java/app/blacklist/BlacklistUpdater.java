/*
 * Downloads blacklist files and applies them to the blacklist database. Every task runs on one
 * single-thread executor, so downloads and processing runs execute one at a time in the order
 * queued. onFilesFound queues a task that downloads each URL into the file store through an
 * extractor chosen by its suffix. stop queues a run in which each stored file reaches a callback
 * that reads it line by line, applies the parsed operations and periodically saves a resume
 * position in the store. Both entry points return without queuing anything when the store reports
 * the feature unavailable.
 */
package app.blacklist;

import app.cache.reader.GzipExtractor;
import app.cache.reader.ReaderFactory;
import app.cache.reader.StreamExtractor;
import app.cache.reader.UrlDownloader;
import app.cache.reader.ZipExtractor;
import app.device.identity.BlacklistStore;
import app.device.identity.ScanListener;
import app.logging.LoggerProvider;
import app.prefs.FileUtils;
import app.prefs.ResultCallback;
import app.prefs.TextUtils2;
import app.setup.auth.NamedThreadFactory;
import app.util.Hashes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Downloads blacklist files and enqueues their processing
 */
public class BlacklistUpdater implements ScanListener {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(BlacklistUpdater.class.getName());
    public final BlacklistStore2 fileStore;
    public final BlacklistStore blacklistStore;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("BlacklistUpdater", 3));
    public boolean processing = false;

    @Inject
    public BlacklistUpdater(ReaderFactory readerFactory, BlacklistStore blacklistStore) {
        this.blacklistStore = blacklistStore;
        fileStore = new BlacklistStore2(readerFactory);
    }

    /** Called when files are first found */
    @Override
    public void onFilesFound(List<String> urls) {
        if (!blacklistStore.isAvailable()) {
            logger.warn("Skipping blacklist processing, feature unavailable");
            return;
        }

        logger.warn("Enqueuing blacklist file downloads");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UrlDownloader dl = new UrlDownloader();
                    for (String url : urls) {
                        String lowerUrl = url.toLowerCase();
                        StreamExtractor reader;
                        // Suffix tests run on the lower-cased URL, and the gzip test must come
                        // first because a name ending in gzip also ends in zip; e.g. list.GZ gets
                        // gzip, list.zip gets zip, and list.txt is copied unchanged.
                        if (lowerUrl.endsWith("gzip") || lowerUrl.endsWith(".gz")) {
                            reader = new GzipExtractor();
                        } else if (lowerUrl.endsWith("zip")) {
                            reader = new ZipExtractor();
                        } else {
                            reader = new PlainStreamCopier();
                        }
                        // Each output stream is closed by try-with-resources; on an IOException
                        // the stored file for that URL is removed and the loop moves on to the
                        // next URL.
                        try (OutputStream os = fileStore.openOutputStream(url)) {
                            long bytes = dl.download(url, reader, os);
                            logger.warn("Downloaded url=" + url + " uncompressed size=" + bytes);
                        } catch (IOException ex) {
                            logger.warn("Error downloading url: " + url, ex);
                            fileStore.removeFile(url);
                        }
                    }
                } catch (Exception e) {
                    // Any other exception ends the whole batch, skipping the URLs not yet
                    // downloaded.
                    logger.warn("Error downloading blacklist file", e);
                }
                logger.warn("Done downloading blacklist files");
            }
        });
    }

    /** True if the updater is actively processing downloaded files */
    @Override
    public boolean isActive() {
        return processing;
    }

    /** Signaled that scanning has completed and any enqueued file can be processed */
    @Override
    public void stop() {
        if (!blacklistStore.isAvailable()) {
            logger.warn("Skipping blacklist processing, feature unavailable");
            return;
        }

        logger.warn("Enqueuing blacklist file processing");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set inside the task rather than when enqueuing, so isActive still reports
                    // false while this run waits behind earlier queued downloads.
                    processing = true;
                    BlacklistUpdater2 updater = new BlacklistUpdater2(new DatabaseWrapper(blacklistStore), blacklistStore);
                    // processFiles passes each stored file to this callback as a File object.
                    fileStore.processFiles(new ResultCallback() {
                        @Override
                        public void callback(Object result) {
                            File file = (File) result;
                            // Files are decoded as UTF-8, and the reader is closed by
                            // try-with-resources however processing ends.
                            try (Reader reader = new InputStreamReader(new FileInputStream(file), TextUtils2.UTF8)) {
                                DatabaseWrapper database = updater.cacheConnection;
                                // Compared with the saved name to decide whether to resume; false
                                // if no name has been saved.
                                boolean sameFile = file.toString().equals(database.store.getWorkingFileName());
                                // Resume from the saved position when this file was already partly processed
                                if (sameFile && database.rowCount() > 0L) {
                                    // If the skip fails, the saved name and position are reset,
                                    // yet this run keeps reading from wherever the reader now
                                    // stands.
                                    try {
                                        reader.skip(database.rowCount());
                                    } catch (IOException ex) {
                                        database.store.setWorkingFileName("");
                                        database.store.setWorkingFilePosition(0L);
                                        BlacklistUpdater2.logger.warn("Error seeking in file " + file, ex);
                                    }
                                }
                                // Saving the name before reading lets a run interrupted mid-file
                                // recognise the same file next time and resume.
                                database.store.setWorkingFileName(file.toString());
                                // readLine strips line breaks, so the separator found in the file
                                // is added back to each line's length; e.g. a 20-character line
                                // ending in CRLF advances the position by 22.
                                String lineSeparator = FileUtils.readFirstLineBreak(file);
                                try (BufferedReader lineReader = new BufferedReader(reader)) {
                                    // A file with no line break yields a null separator and a
                                    // length of 0.
                                    int separatorLength = lineSeparator == null ? 0 : lineSeparator.length();
                                    long pendingLength = 0L;
                                    String line;
                                    while ((line = lineReader.readLine()) != null) {
                                        // Lines that parse to no operation are skipped but still
                                        // counted toward the saved position.
                                        BlacklistUpdater2.Operation entry = BlacklistUpdater2.Operation.parse(updater.connection, line);
                                        if (entry != null) {
                                            entry.execute();
                                        }
                                        long lineLength = line.length() + separatorLength;
                                        pendingLength += lineLength;
                                        // Save the read position every 100 lines
                                        if (database.count++ % 100 == 0) {
                                            // The post-increment test fires when count is 0, 100,
                                            // 200 and so on; the saved position is rowCount plus
                                            // the characters read since the last save, after which
                                            // that tally restarts.
                                            database.store.setWorkingFilePosition(database.rowCount() + pendingLength);
                                            pendingLength = 0L;
                                        }
                                    }
                                    // The first 8 characters of the hash become the installed version
                                    String hash = Hashes.computeHash(database.store.getWorkingFileName());
                                    String version = null;
                                    // A null hash or one shorter than eight characters leaves the
                                    // installed version as it was.
                                    if (hash != null && hash.length() >= 8) {
                                        version = hash.substring(0, 8);
                                    }
                                    if (version != null && !version.isEmpty()) {
                                        database.store.setInstalledVersion(version);
                                    }
                                    // Once the whole file is applied, the saved name and position
                                    // are cleared and the file deleted, so the saved state no
                                    // longer points at it.
                                    database.store.setWorkingFileName("");
                                    database.store.setWorkingFilePosition(0L);
                                    file.delete();
                                } catch (IOException ex) {
                                    // Read and database errors skip the clearing above, so the
                                    // saved name and position stay and the file is not deleted.
                                    BlacklistUpdater2.logger.warn("Error reading file " + file, ex);
                                } catch (SQLException ex) {
                                    BlacklistUpdater2.logger.warn("Error updating database", ex);
                                }
                            } catch (IOException ex) {
                                BlacklistUpdater2.logger.warn("Unable to open file " + file);
                            } catch (SQLException ex) {
                                BlacklistUpdater2.logger.warn("Error accessing database", ex);
                            }
                        }
                    });
                    logger.warn("Done processing blacklist files");
                } catch (Exception ex) {
                    logger.error("Error processing file", ex);
                } finally {
                    // Cleared in finally so isActive returns to false even when processing throws.
                    processing = false;
                }
            }
        });
    }
}
