/*
 * Builds, during construction, the base names of cache header files whose recorded request URL
 * matches the given one, then acts as a FilenameFilter that admits only those header files. The
 * constructor lists the directory through DirectoryLister with a ResponseHeaderFileFilter, which
 * calls hasMatchingHeader for each file and writes matches into seen; accept only reads seen
 * afterwards.
 */
package app.device.identity;

import app.net.callbacks.Headers;
import app.cache.usage.CacheExecutor;
import app.prefs.FileUtils;
import app.logging.LoggerProvider;
import app.cache.reader.DirectoryLister;
import app.cache.reader.ReaderFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public class ResponseHeaderIndex implements FilenameFilter {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheExecutor.class.getName());
    public Map<String, Boolean> seen = new HashMap<>();

    public ResponseHeaderIndex(String requestUrl, File directory, ReaderFactory readerFactory) {
        try {
            new DirectoryLister(directory, readerFactory).listFiles(new ResponseHeaderFileFilter(this, requestUrl));
        } catch (Exception e) {
            // When the scan fails, seen is set to null, so accept rejects every name instead of
            // using a partly filled map.
            this.seen = null;
        }
    }

    public static boolean hasMatchingHeader(ResponseHeaderIndex responseHeaderIndex, File file, String requestUrl) {
        boolean matched = false;
        try (FileUtils.LineFilterReader lineFilterReader = new FileUtils.LineFilterReader(new FileReader(file), "^" + Headers.HeaderName.MOBO_REQUEST_URL + ": " + requestUrl)) {
            // A match needs both a pattern on the reader and a returned line; errors while opening
            // or reading are logged and give false.
            if (!(lineFilterReader.pattern == null || lineFilterReader.readLine() == null)) {
                matched = true;
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
        return matched;
    }

    @Override
    public boolean accept(File file, String name) {
        if (this.seen != null && name.toLowerCase(Locale.ENGLISH).endsWith("responseheaders".toLowerCase(Locale.ENGLISH))) {
            int lastIndexOf = name.lastIndexOf('.');
            // The key is the name before its last dot, so a.b.responseheaders looks up a.b.
            if (this.seen.containsKey(lastIndexOf != -1 ? name.substring(0, lastIndexOf) : "")) {
                return true;
            }
        }
        return false;
    }
}
