/*
 * Defines a storage contract for blacklist records kept under string keys, with category lookup,
 * URL and hostname matching, allowed and user-blocked domain lists, pruning by date, and
 * bookkeeping of a working file name, file position and installed version. The record, file-state,
 * version, category and pruning calls declare SQLException, while the matching, domain-list,
 * clearing and availability calls do not.
 */
package app.device.identity;

import com.velledex.common.config.BlacklistConfig;

import java.sql.SQLException;
import java.util.Set;

public interface BlacklistStore {

    void setLimit(int limit);

    void setWorkingFilePosition(long position) throws SQLException;

    void setWorkingFileName(String fileName) throws SQLException;

    long getWorkingFilePosition() throws SQLException;

    String getWorkingFileName() throws SQLException;

    void setInstalledVersion(String version) throws SQLException;

    String getInstalledVersion() throws SQLException;

    void add(String key, String record) throws SQLException;

    void remove(String key, String record) throws SQLException;

    void recordAllowedDomain(String domain);

    void addUserBlockedDomain(String domain);

    BlacklistConfig.BlacklistCategories getCategories(String key) throws SQLException;

    boolean matchesAny(String url, Set<String> hostnames);

    void clearAll();

    boolean isAvailable();

    void pruneBefore(long date) throws SQLException;

    boolean isUserBlocked(String domain);
}
