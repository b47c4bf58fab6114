/*
 * Rejects files whose bare name, not path, starts with prefix, compared case-sensitively, and
 * accepts all others.
 */
package app.io.filter;

import java.io.File;
import java.io.FileFilter;

public class NameExclusionFilter implements FileFilter {

    public final String prefix;

    public NameExclusionFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File pathname) {
        return !pathname.getName().startsWith(prefix);
    }
}
