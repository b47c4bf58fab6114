package app.cache.manager;

import java.util.Set;

/**
 * A set of host entries excluded from handling.
 */
public interface ExclusionList {

    /**
     * Gets the data in the exclusion list.
     *
     * @return a {@code Set} containing the entries
     */
    Set<String> getEntries();

    void add(String host);

    /**
     * Removes the given entry from this {@code ExclusionList}.
     */
    void remove(String host);
}
