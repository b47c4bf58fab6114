package app.blacklist;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * Collects file names seen by a directory listing; the store argument is not kept.
 */
public class NameCollector implements FilenameFilter {

  public final List names;

  public NameCollector(BlacklistStore2 store2, List list) {
    this.names = list;
  }

  // Only records the name; the filter itself accepts nothing.
  @Override
  public boolean accept(File file, String name) {
    this.names.add(name);
    return false;
  }
}
