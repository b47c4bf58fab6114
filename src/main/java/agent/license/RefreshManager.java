/*
 * Tracks license state for the agent and decides when licenses are refreshed. The constructor
 * requires the product manager's billing provider map, sets itunesAvailable when any provider uses
 * the ITUNES billing method, and keeps the settings and store handles. refreshLicenses compares
 * the time since the stored service-plan verify date with a configured interval in days, then asks
 * the product manager for the billing state. ResubscribeHandler writes to the same settings object
 * through its manager.
 */
package agent.license;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.billing.fetch.LicenseManager;
import app.billing.fetch.error.ProviderException;
import app.billing.model.BillingState;
import f.g.q.j.database.DaoProvider;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Responsible for maintaining the state of the agent licenses.
 *
 */
public class RefreshManager {
  public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(RefreshManager.class.getSimpleName());

  public final ProductManager registry;
  public final PreferencesApi settings;
  public final DaoProvider store;
  public boolean itunesAvailable = false;

  /**
   * Manages a registry of billing providers.
   * @param registry billing provider manager.
   * @param settings agent settings
   * @param store license store
   */
  public RefreshManager(ProductManager registry, PreferencesApi settings, DaoProvider store) {
    super();
    this.registry = registry;
    // A null provider map throws here, before settings and store are assigned, so no half-built
    // manager escapes.
    if (registry.billingProviders == null) {
      throw new IllegalStateException("billing providers is null");
    }
    ArrayList<ProductBillingMethod> billingMethods = new ArrayList<>();
    // Gathers each provider's billing method in the map's value iteration order.
    for (LicenseManager eachProviderRequest : registry.billingProviders.values()) {
      billingMethods.add(eachProviderRequest.getBillingMethod());
    }

    // The first ITUNES match sets the flag and stops the loop. If there is no match,
    // itunesAvailable stays false.
    for (ProductBillingMethod eachBillingMethod : billingMethods) {
      if (eachBillingMethod.equals(ProductBillingMethod.ITUNES)) {
        logger.warn("ITUNES billing available");
        itunesAvailable = true;
        MoboConfigInstance.get().getGlobal().getiTuneslicenseCheckIntervalBeforeExpirationInMillis();
        break;
      }
    }

    if (!itunesAvailable) {
      MoboConfigInstance.get().getGlobal().getLicenseCheckIntervalBeforeExpirationInMillis();
    }
    this.settings = settings;
    this.store = store;
    // reads LicenseSettings so its static state is initialised
    Object unused = LicenseSettings.defaults;
  }

  /**
   * Refresh the license.
   * @param force force true if we want to force refresh the license
   * @return billing state
   * @throws ProviderException 
   */
  public BillingState refreshLicenses(final boolean force) throws ProviderException {
    logger.warn("RefreshManager: refreshLicenses");

    ProductManager registry = this.registry;

    boolean shouldRefresh = false;
    logger.warn("RefreshManager: shouldRefreshLicense");
    // The interval is counted in days. It is converted to milliseconds below before the
    // comparison.
    int licenseCheckIntervalDays = MoboConfigInstance.get().getGlobal().getServicePlanCheckIntervalDays();

    long verifyDate = settings.getLong(PrefKey.SERVICE_PLAN_VERIFY_DATE);
    long currentTime = System.currentTimeMillis();
    // For example, a 7-day interval gives maxIntervalMillis of 604,800,000, and a diff of 8 days
    // (691,200,000) triggers a refresh. A diff exactly equal to the limit does not.
    long diff = currentTime - verifyDate;
    long maxIntervalMillis = TimeUnit.DAYS.toMillis(licenseCheckIntervalDays);
    if (diff > maxIntervalMillis) {
      logger.warn("SMF checkInterval exceeded, update");
      shouldRefresh = true;
    }

    // force overrides the interval check. Nothing in this method updates SERVICE_PLAN_VERIFY_DATE.
    boolean refresh = shouldRefresh || force;
    BillingState holder = registry.getProductHolder(refresh, null);
    return holder;
  }
}
