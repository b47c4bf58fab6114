package app.device.identity;

import com.velledex.common.config.BlacklistConfig;

import java.sql.SQLException;
import java.util.Set;

/**
 * Persistent store of blacklist records keyed by string. Most operations may throw SQLException;
 * clearAll, contains2, forget, touch, setLimit, matchesAny and isEmpty declare none.
 */
public interface BlacklistStore {

    long count() throws SQLException;

    String getLastKey() throws SQLException;

    void add(String key, String record) throws SQLException;

    void clearAll();

    void delete(String key) throws SQLException;

    void deleteById(long id) throws SQLException;

    boolean contains2(String key);

    String getLatest() throws SQLException;

    BlacklistConfig.BlacklistCategories getCategories(String key) throws SQLException;

    void forget(String key);

    void pruneBefore(long date) throws SQLException;

    void replace(String oldKey, String newKey) throws SQLException;

    void setLimit(int limit);

    boolean matchesAny(String url, Set<String> hostnames);

    boolean isEmpty();

    void store(String data) throws SQLException;

    void touch(String key);
}
