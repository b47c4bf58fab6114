/*
 * Serves as the listing filter that fills a ResponseHeaderIndex. Each regular file whose name ends
 * with responseheaders, compared case-insensitively, is checked for a request-URL header matching
 * key, and its base name is then marked as seen.
 */
package app.device.identity;

import app.prefs.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class ResponseHeaderFileFilter implements FileFilter {
    public final String key;
    public final ResponseHeaderIndex parent;

    public ResponseHeaderFileFilter(ResponseHeaderIndex responseHeaderIndex, String key) {
        this.parent = responseHeaderIndex;
        this.key = key;
    }

    // Records matching files in the parent index; never selects a file itself.
    @Override
    public boolean accept(File file) {
        if (file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith("responseheaders".toLowerCase(Locale.ENGLISH))) {
            try {
                // ResponseHeaderIndex.accept later looks up the name before the last dot, so this
                // base name has to take that same form; a Throwable skips only this file.
                String baseName = FileUtils.removeExtension(file);
                if (ResponseHeaderIndex.hasMatchingHeader(this.parent, file, this.key)) {
                    this.parent.seen.put(baseName, true);
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
