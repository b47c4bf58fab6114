package app.data.store.sql;

import app.agent.db.mapping.DomainStatisticDao;
import app.agent.db.mapping.DomainStatisticSqlDao;
import app.agent.db.mapping.LicenseDao;
import app.agent.db.mapping.MonthlyStatisticsDao;
import app.agent.db.mapping.ProductDao;
import app.agent.db.mapping.ResourceStatisticSqlDao;
import app.agent.db.mapping.ResponseHashDao;
import app.agent.db.mapping.ServerQuotaDao;
import app.agent.db.mapping.StatsSettings;
import app.agent.db.mapping.UserStatisticsDatabase;
import app.agent.db.mapping.WifiSessionDao;
import app.db.jdbc.ConnectionProvider;
import app.prefs.Clock;
import app.prefs.PreferencesApi;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.AccountFileStore;
import f.g.q.j.database.CacheMaintenance;
import f.g.q.j.database.CombinedDb;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.DatabaseOpenHelper;
import f.g.q.j.database.ReadWriteDb;
import f.g.q.j.database.ResponseHashStore;
import f.g.q.j.database.ResponseStore;
import f.g.q.j.database.ServerQuotaStore;
import f.g.q.j.database.SettingStore;
import f.g.q.j.database.SqlDatabase;

/**
 * The DAOs of the data usage database, all on the one SQLite database that the open helper
 * creates or upgrades when it is first taken.
 */
public class DataUsageDaoProvider implements DaoProvider {
  public final DatabaseOpenHelper database;
  public final ConnectionProvider connections;
  public final UserStatisticsDatabase userStatistics;
  public final MonthlyStatisticsDao monthlyStatistics;
  public final DomainStatisticDao domainStatistics;
  public final ResourceStatisticSqlDao resourceStatistics;
  public final ResponseHashDao responseHashes;
  public final WifiSessionDao wifiSessions;
  public final DomainStatisticSqlDao dailyDomainStatistics;
  public final LicenseDao licenses;
  public final ProductDao products;
  public final ServerQuotaDao serverQuota;

  public DataUsageDaoProvider(Clock clock, DatabaseOpenHelper database, StatsSettings statsSettings,
      PreferencesApi settings) {
    this.database = database;
    // The lambda calls getWritableDatabase again on every connection request and wraps it in a new
    // SqlDatabase. All the DAOs below share this one provider, so they work on the same SQLite
    // database.
    this.connections = () -> new SqlDatabase(database.getWritableDatabase(), database.clientInfo, database);
    userStatistics = new UserStatisticsDatabase(connections);
    // Only the monthly DAO gets the clock and the stats settings.
    monthlyStatistics = new MonthlyStatisticsDao(clock, connections, statsSettings);
    domainStatistics = new DomainStatisticDao(connections);
    resourceStatistics = new ResourceStatisticSqlDao(connections);
    responseHashes = new ResponseHashDao(connections);
    wifiSessions = new WifiSessionDao(connections);
    dailyDomainStatistics = new DomainStatisticSqlDao(connections);
    // Only the license DAO also gets the preferences.
    licenses = new LicenseDao(connections, settings);
    products = new ProductDao(connections);
    serverQuota = new ServerQuotaDao(connections);
  }

  /**
   * Each getter returns the instance built in the constructor, the same object on every call.
   */
  @Override
  public AccountFileDao getHeaderDao() {
    return userStatistics;
  }

  @Override
  public AccountFileDao getFileDao() {
    return monthlyStatistics;
  }

  @Override
  public ResponseStore getBodyDao() {
    return domainStatistics;
  }

  @Override
  public AccountFileStore getAccountDao() {
    return resourceStatistics;
  }

  @Override
  public ResponseHashStore getCookieDao() {
    return responseHashes;
  }

  @Override
  public CombinedDb getRequestDao() {
    return wifiSessions;
  }

  @Override
  public ReadWriteDb getSqlDao() {
    return dailyDomainStatistics;
  }

  @Override
  public SettingStore getRecordDao() {
    return licenses;
  }

  @Override
  public CacheMaintenance getUrlDao() {
    return products;
  }

  @Override
  public ServerQuotaStore getDeviceDao() {
    return serverQuota;
  }
}
