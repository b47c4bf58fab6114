package f.g.q.j.database;

/**
 * Hands out the DAOs of the data usage database, one of each for the whole app.
 */
public interface DaoProvider {
  /** User statistics per period (user_statistics). */
  AccountFileDao getHeaderDao();

  /** Monthly statistics (monthly_statistics). */
  AccountFileDao getFileDao();

  /** Domain statistics (domain_statistic). */
  ResponseStore getBodyDao();

  /** Resource statistics (resource_statistic). */
  AccountFileStore getAccountDao();

  /** Response hashes and the requests that repeated them. */
  ResponseHashStore getCookieDao();

  /** Wi-Fi session counts (wifi_session_count). */
  CombinedDb getRequestDao();

  /** Daily domain statistics (daily_domain_statistic). */
  ReadWriteDb getSqlDao();

  /** Licences (licenses). */
  SettingStore getRecordDao();

  /** Products (products). */
  CacheMaintenance getUrlDao();

  /** The server quota (server_quota_tracking). */
  ServerQuotaStore getDeviceDao();
}
