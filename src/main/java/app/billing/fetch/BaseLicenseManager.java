/*
 * Abstract base that holds what a license manager works with: client info, a DAO provider,
 * preferences, a license message factory and a security mode. The constructor sets all of them
 * once. It implements LicenseOperations, which declares no methods, and adds no behavior of its
 * own.
 */
package app.billing.fetch;

import agent.license.message.LicenseMessageFactory;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import app.logging.LoggerProvider;

import org.slf4j.Logger;

public abstract class BaseLicenseManager implements LicenseOperations {
  public static final Logger logger;
  public final SecurityMode billingContext;

  public ClientInfo configuration;
  public DaoProvider dataSource;
  public LicenseMessageFactory mmcClient;
  public PreferencesApi preferences;

  static {
    LoggerProvider provider = LoggerProvider.INSTANCE;
    // The logger is named after LicenseManager, not this class, so both classes log under the same
    // logger name.
    String name = LicenseManager.class.getName();
    logger = provider.loggerFactory.getLogger(name);
  }

  public BaseLicenseManager(
          ClientInfo clientinfo,
          DaoProvider daoProvider,
          PreferencesApi preferences,
          LicenseMessageFactory mmcClient,
          SecurityMode billingContext) {
    configuration = clientinfo;
    this.preferences = preferences;
    dataSource = daoProvider;
    this.mmcClient = mmcClient;
    this.billingContext = billingContext;
  }
}
