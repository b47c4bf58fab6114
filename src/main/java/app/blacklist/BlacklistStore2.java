/*
 * Keeps downloaded blacklist files in a "blacklist_downloads" folder under the user directory, and
 * creates the folder when the store is built. processFiles lists the folder through
 * DirectoryLister, collecting names with NameCollector, and hands each file to a callback in
 * sorted name order. openOutputStream and removeFile map a logical name to a file in the same
 * folder through FileNames.toFileName, so the same name always reaches the same file.
 */
package app.blacklist;

import app.cache.reader.DirectoryLister;
import app.cache.reader.ReaderFactory;
import app.files.FileNames;
import app.logging.LoggerProvider;
import app.prefs.paths.AppPaths;
import app.prefs.ResultCallback;
import app.util.FormatHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class BlacklistStore2 {

  public static final Logger log;

  static {
    log = LoggerProvider.INSTANCE.loggerFactory.getLogger(BlacklistStore2.class.getName());
  }

  public final File dir;
  public final ReaderFactory cache;

  public BlacklistStore2(ReaderFactory cache) {
    // The path is the user directory, then the platform separator, then "blacklist_downloads"; the
    // result of mkdirs is ignored, so a folder that already exists is fine.
    dir = new File(FormatHelper.appendToString(new StringBuilder().append(AppPaths.USER_DIR.path), File.separator, "blacklist_downloads"));
    dir.mkdirs();
    this.cache = cache;
  }

  public void processFiles(ResultCallback<File> fileResultCallback) {
    List<String> names = new ArrayList<>();
    DirectoryLister directoryLister = new DirectoryLister(dir, cache);
    // NameCollector adds every name it is offered to names and accepts none, so the lister's own
    // result is not used here.
    directoryLister.listNames(new NameCollector(this, names));
    // Names are sorted in natural String order, e.g. "b10" before "b2", which fixes the order of
    // the callbacks.
    Collections.sort(names);
    for (final String filename : names) {
      log.warn("Processing file " + filename);
      File file = new File(dir, filename);
      fileResultCallback.callback(file);
    }
  }

  public OutputStream openOutputStream(String string) throws IOException {
    File file = new File(dir, FileNames.toFileName(string));
    // FileOutputStream creates the file or truncates an existing one; the caller owns the returned
    // stream and must close it.
    return new BufferedOutputStream(new FileOutputStream(file));
  }

  public void removeFile(String string) {
    File file = new File(dir, FileNames.toFileName(string));

    // Both outcomes are logged at warn level; a failed delete is only logged and never thrown.
    if (!file.delete()) {
      log.warn(FormatHelper.builder("Unable to remove ").append(file.toString()).toString());
    } else {
      log.warn(FormatHelper.builder("Removed ").append(file.toString()).toString());
    }
  }

}
