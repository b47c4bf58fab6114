/*
 * Keeps license records in a local database and syncs them with a remote license service through a
 * message client. Every database read or write runs under one static lock: it flushes the DAO
 * first, queries or writes, and closes the DAO in finally. syncLicenses decides from the stored
 * rows whether to create or update them from the server, and merges stored expiration data into
 * the server copies. purchaseProduct and unsubscribeProduct build a request parameter map, send
 * it, and turn the reply items into License objects. Purchase reports found pending during sync
 * run on a single-thread executor, and subclasses supply the platform billing flow.
 */
package app.billing.fetch;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;

import app.license.License;
import agent.license.ProductManager;
import app.main.client.billing.mmc.PurchaseInfo;
import agent.license.message.LicenseMessageClient;
import app.billing.model.BillingContext;
import app.billing.model.BillingResultListener;
import app.billing.model.BillingSetupListener;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SettingStore;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.LicenseDao;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import app.prefs.Transform;
import app.logging.LoggerProvider;
import app.util.FormatHelper;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public abstract class LicenseManager {
    public static final Logger logger;
    /**
     * Static, so every instance shares one lock. Each flush, query and close sequence on
     * licenseDataSource, and each sync decision block, runs one at a time. Nested calls such as
     * update falling back to insert can take the lock again because Java monitors are reentrant.
     */
    public static final Object lock;

    public SecurityMode billingContext;
    public int purchaseFlags;
    public BillingResultListener purchaseListener;
    /**
     * Taken from getRecordDao. Every DB method casts it to AbstractSqlDao for flush and close and
     * to LicenseDao for queries, so the object must be both or a ClassCastException is thrown.
     */
    public SettingStore licenseDataSource;
    public LicenseMessageClient mmcCommunications;
    public ProductManager mmcService;
    public PreferencesApi preferences;

    public License pendingLicense = null;
    public ClientInfo config;
    /**
     * Has a single worker thread, so queued PurchaseReportTasks run one after another in the order
     * they were submitted.
     */
    public ExecutorService executor;

    static
    {
      LoggerProvider loggerprovider = LoggerProvider.INSTANCE;
      String s = LicenseManager.class.getName();
      logger = loggerprovider.loggerFactory.getLogger(s);
      lock = new Object();
    }

    public LicenseManager(
         ClientInfo config,
         DaoProvider daoProvider,
         PreferencesApi preferences,
         LicenseMessageClient mmcCommunications,
         SecurityMode billingContext)
    {
      this.config = config;
      this.preferences = preferences;
      licenseDataSource = daoProvider.getRecordDao();
      this.mmcCommunications = mmcCommunications;
      this.billingContext = billingContext;
      // Each instance creates its own executor thread; shutdownExecutor is what stops it.
      executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Tries an update first and falls back to an insert when the update does not touch exactly one
     * row. It returns true only when one of them succeeds, and then syncs the cancelled-licenses
     * preference.
     */
    public boolean updateLicenseInDb(License license) {
        logger.warn(
                "updateLicenseInDB: {}  expiration: {} cancel: {} providerExp: {}",
                new Object[] {
                        license.licenseId,
                        Long.valueOf(license.expirationDate),
                        Long.valueOf(license.cancelledDate),
                        Long.valueOf(license.lastExpirationDate)
                });
        boolean flag = false;
        synchronized (lock) {
            try {
                ((AbstractSqlDao) licenseDataSource).flush();
            } catch (SQLException sqlexception) {
                logger.error("could not open license data source", sqlexception);
                // This try has no finally, so a failed flush returns before any close runs.
                return false;
            }
            try {
                int rowsAffected = ((LicenseDao) licenseDataSource).updateLicense(license);
                // An update touching 0 rows, or 2, makes the code try an insert. insertLicenseInDb
                // flushes and closes the DAO itself and also calls updateCancelPreference, so
                // after a successful insert that method runs once more here.
                if (rowsAffected == 1 || insertLicenseInDb(license)) {
                    updateCancelPreference(license);
                    flag = true;
                } else {
                    logger.error("error could not updateLicenseInDB nor create it. rows affected:" + rowsAffected
                            + " for license: " + license.toString());
                }
            } catch (SQLException sqlexception1) {
                // Logged without the exception itself, and flag stays false.
                logger.error("SQLException while calling licenseDatasource.update()");
            } finally {
                ((AbstractSqlDao) licenseDataSource).close();
            }
        }
        return flag;
    }

    /**
     * Updates each license in list order and returns true only if every update succeeded. An empty
     * list returns true.
     */
    public boolean updateLicensesInDb(List<License> list)
    {
      boolean flag = true;
      int i = 0;
      do
      {
        if (i >= list.size())
        {
          return flag;
        }
        // &= does not short-circuit, so a false result does not stop the remaining licenses from
        // being written.
        flag &= updateLicenseInDb((License)list.get(i));
        i+= 1;
      } while (true);
    }

    /**
     * Writes one new row from every license field. licenseType, price and billingMethod are stored
     * as their toString text, and createDate and updateDate as epoch milliseconds. Those five
     * fields must be non-null, because each is dereferenced, and only SQLException is caught.
     */
    public final boolean insertLicenseInDb(License license) {
        synchronized (LicenseManager.lock) {
            try {
                ((AbstractSqlDao) licenseDataSource).flush();
            } catch (SQLException sqlexception) {
                logger.error("could not open licenseDataSource ", sqlexception);

                return false;
            }

            boolean flag = true;
            try {
                ((LicenseDao) licenseDataSource).insertLicense(
                        license.productId,
                        license.licenseId,
                        license.licenseType.toString(),
                        license.licenseDuration,
                        license.licenseName,
                        license.shortDescription,
                        license.longDescription,
                        license.purchaseButtonTextInactive,
                        license.purchaseButtonTextActive,
                        license.price.toString(),
                        license.level,
                        license.availableForPurchase,
                        license.expirationDate,
                        license.cancelledDate,
                        license.createDate.getTime(),
                        license.updateDate.getTime(),
                        license.serviceId,
                        license.billingMethod.toString(),
                        license.promoText01,
                        license.displaySequence,
                        license.trialPeriodMs
                );

                // Runs only after the insert succeeded, so the preference follows what was
                // actually stored.
                updateCancelPreference(license);
            } catch (SQLException sqlexception1) {
                logger.error("SQLException while creating license", sqlexception1);
                flag = false;
            } finally {
                ((AbstractSqlDao) licenseDataSource).close();
            }

            return flag;
        }
    }

    /**
     * Here the answer is always false, so syncLicenses marks a matched server license as
     * resubscribed only when a subclass overrides this.
     */
    public Boolean shouldReportPurchase(License license)
    {
      return Boolean.FALSE;
    }

    /**
     * Returns null rather than an empty list when flush or the query fails, so callers can tell a
     * DB error apart from no rows.
     */
    public List<License> getAllLicensesFromDb()
    {
      synchronized (lock) {
          try {
              ((AbstractSqlDao) licenseDataSource).flush();
          } catch (SQLException sqlexception) {
              logger.error("could not open license data source", sqlexception);
              return null;
          }

          try {
              return ((LicenseDao) licenseDataSource).findAllLicenses();
          } catch (SQLException sqlexception2) {
              logger.error("SQLException accessing licenseDataSource", sqlexception2);
              return null;
          } finally {
              ((AbstractSqlDao) licenseDataSource).close();
          }
        }
    }

    /**
     * Maps the license level to a store product type: 100 gives "inapp", 200 or 300 gives "subs",
     * and any other level, such as 150, gives null.
     */
    public String getProductType(License license)
    {
      int i = license.level;
      if (i != 100)
      {
        if ((i == 200) || (i == 300))
        {
          return "subs";
        }
        return null;
      }

      return "inapp";
    }

    /**
     * Ignores context and always passes useMMCExpiration as true, so stored expiration data is
     * never copied onto server licenses on this path.
     */
    public List<License> getLicenses2(String s, boolean flag, BillingContext context)
    {
      return syncLicenses(s, flag, true);
    }

    /**
     * Returns null when MMC_CLIENT_DISABLED is set. If stored licenses exist, it queues reports
     * for those pending one and forces an update when an expired license's date changed. If none
     * exist, including on a DB error, it plans a create. If neither is needed it returns a fresh
     * DB read; otherwise it fetches from the server and creates or updates rows.
     */
    public List syncLicenses(String productId, boolean needUpdate, boolean useMMCExpiration)
    {
      if (preferences.getBoolean(PrefKey.MMC_CLIENT_DISABLED))
        {
          return null;
        }

      boolean needCreate;
      // This lock is released before the server call below, so other threads can use the DB while
      // the network request runs.
      synchronized (lock) {
        List<License> licensesFromDb = getLicensesFromDb(productId);
        if (licensesFromDb != null && licensesFromDb.size() > 0) {
          needCreate = false;
          logger.warn("licenses from db: " + licensesFromDb.size());

          Iterator<License> iterator = licensesFromDb.iterator();

          while (iterator.hasNext()) {
            License license = iterator.next();
            logger.debug(license.toString());
            // A license forces an update only when it is expired, its expirationDate is positive,
            // and that date differs from the last checked value stored for its level. For example,
            // an expired license with expirationDate 5000 and a stored value of 4000 sets
            // needUpdate.
            if (license.isExpired() && license.expirationDate > 0L && isExpirationChanged(license)) {
              needUpdate = true;
            }
            License.PendingAction pendingaction = license.pendingAction;
            if (pendingaction != License.PendingAction.NOT_NEEDED) {

              // Only the constant with ordinal 1 queues a report. Other actions that are not
              // NOT_NEEDED are skipped without the debug log.
              if (pendingaction.ordinal() == 1) {
                logger.warn("Reporting purchase to MMC");
                // The report runs later on the executor thread, after this lock is released.
                executor.execute(new PurchaseReportTask(this, license));
              }
              continue;
            }
            logger.debug("Reporting not needed for: {}", license.serviceId);
          }
        } else {
          logger.warn("no licenses found in DB, getting them from server.");
          needCreate = true;
          // With nothing stored there is nothing to update, so the caller's needUpdate is
          // overridden.
          needUpdate = false;
        }
      }

      logger.warn(
              (new StringBuilder()).append("getLicenses(String productId) needCreate: ")
            .append(needCreate)
            .append(", needUpdate: ")
            .append(needUpdate)
            .append(", useMMCExpiration: ")
            .append(useMMCExpiration)
            .toString());

      // For example, with stored licenses, none expired with a changed date, and needUpdate passed
      // as false, no server call is made and a second DB read is returned.
      if ((needCreate || needUpdate) != true) {
        return getLicensesFromDb(productId);
      }
      // A null result, such as when the purchase state is not yet known, makes the code below fall
      // back to the DB list.
      List<License> serverLicenses = getLicensesFromServer(productId);
      boolean shouldCreate;
      synchronized (lock) {
        List<License> licensesFromDB = getLicensesFromDb(productId);
        // Only create when the DB is still empty after the server round trip
        shouldCreate = needCreate && (licensesFromDB == null || licensesFromDB.size() <= 0);

        if ((shouldCreate || needUpdate) == true)
        {
          if (serverLicenses != null && serverLicenses.size() > 0)
          {
            logger.warn("licenses from server: {}", Integer.valueOf(serverLicenses.size()));

            for (License license : serverLicenses)
            {
              // Server licenses are matched to stored ones by case-insensitive licenseId; only the
              // first match is merged.
              if (licensesFromDB != null && licensesFromDB.size() > 0)
              {
                for (License dbLicense : licensesFromDB)
                {
                  if (dbLicense.licenseId.equalsIgnoreCase(license.licenseId))
                  {
                    // When useMMCExpiration is false, this copies the stored expiration, and maybe
                    // the cancellation, onto the server license before it is written.
                    setupMmcLicenses(license, dbLicense, useMMCExpiration);

                    if (shouldReportPurchase(license)) {
                      license.resubscribed = true;
                      license.cancelledDate = 0L;
                    }
                    break;
                  }
                }
              }

              logger.debug(license.toString());
              int i = license.level;
              // Levels 200 and 300 are the same levels getProductType maps to "subs".
              if (i == 200 || i == 300)
              {
                logger.warn("Subscription license: {} resubscribed: {} ", license.licenseId, Boolean.valueOf(license.resubscribed));

                if (license.resubscribed) {
                  logger.warn("Adding local icense: {} to resubscribe list", license.licenseId);
                  onResubscribe(license);
                }
              }

              // shouldCreate can only hold when needCreate reset needUpdate to false, and continue
              // skips the update branch for each created license.
              if (shouldCreate) {
                if (!insertLicenseInDb(license))
                  logger.error((new StringBuilder()).append("could not create: ").append(license.licenseId).append(", in the db.").toString());
                continue;
              }

              if (needUpdate && !updateLicenseInDb(license)) {
                logger.error((new StringBuilder()).append("could not update: ").append(license.licenseId).append(", in the db.").toString());
              }
            }
          }
          else
          {
            logger.info("No licenses available from mmc.");
          }

          // Server data wins whenever it is non-null, even as an empty list. Only a null server
          // result falls back to the DB list read under this lock.
          List<License> result = serverLicenses;
          if (serverLicenses == null)
            result = licensesFromDB;

          return result;
        } else {
          // Reached only when a create was planned but the DB was no longer empty after the server
          // call. The stored rows are then returned and the server data is not written.
          return licensesFromDB;
        }
      }
    }

    /**
     * Uses the same flush, query and close pattern as getAllLicensesFromDb, filtered by product,
     * and returns null on a DB error. syncLicenses calls this while already holding the lock.
     */
    public List<License> getLicensesFromDb(String productId)
    {
        synchronized (lock) {
            try {
                ((AbstractSqlDao) licenseDataSource).flush();
            } catch (SQLException e) {
                logger.error("could not open license data source", e);
                return null;
            }

            try {
                logger.warn("getLicensesFromDB, productId: " + productId);
                return ((LicenseDao) licenseDataSource).findLicensesByProduct(productId);
            } catch (SQLException sqlexception2) {
                logger.error("SQLException accessing licenseDataSource", sqlexception2);
                return null;
            } finally {
                ((AbstractSqlDao) licenseDataSource).close();
            }
        }
    }

    public List<License> getLicensesFromServer(String productId)
    {
      // Until this flag is set, no request is made and null is returned.
      if (preferences.getBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN) == false)
        return null;

      FormatHelper.log("getLicensesFromServer, productId: ", productId, logger);
      return mmcCommunications.getLicenses3(productId);
    }

  /**
   * Compares expirationDate with the last checked value stored for the license's level. Levels
   * other than 100, 200 and 300 are compared with -1, so they count as changed unless their
   * expirationDate is also -1.
   */
  public boolean isExpirationChanged(License license) {
    long prefExpDt;
    int i = license.level;
    switch (i) {
      case 200:
      case 300:
        prefExpDt = preferences.getLong(PrefKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED);
        break;
      case 100:
        prefExpDt = preferences.getLong(PrefKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED);
        break;
      default:
        prefExpDt = -1L;
    }

    return prefExpDt != license.expirationDate;
  }

  /**
   * Reports a purchase through the message client and returns the licenses the server sends back.
   * It returns null when the address is empty, reporting is disabled, building parameters fails,
   * attaching purchases fails, or the reply is null or has no items. When the reply says the
   * license is already held, it returns a fresh license fetch instead.
   */
  public List<License> purchaseProduct(PurchaseInfo purchaseinfo, License license) {
    LicenseMessageClient communications = this.mmcCommunications;
    Logger mmcLogger = LicenseMessageClient.logger;
    mmcLogger.warn("MmcPurchaseCommunications purchase: {}", license.serviceId);
    if (communications.settings.getString(PrefKey.MMC_ADDRESS).isEmpty()) {
      mmcLogger.debug("purchase - MMC DISABLED");
    } else if (communications.settings.getBoolean(PrefKey.DISABLE_MMC_REPORTING)) {
      mmcLogger.warn("MMC purchase reporting disabled for: {}", license.serviceId);
    } else {
      Map<String, String> map;
      try {
        map = communications.paramBuilder.buildParamMap(communications.waitForGuid);
      } catch (Exception e) {
        LicenseMessageClient.logger.error("getBasicParameterMap error: " + e);
        return null;
      }
      String productId = license.productId;
      String licenseId = license.licenseId;
      long expirationDate = license.expirationDate;
      map.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
      map.put(AgentRequestHeader.LICENSE_ID.getToken(), licenseId);
      communications.includeInvisibleLicenses(map);
      // An expirationDate of -1 leaves out the expiration header.
      if (license.expirationDate != -1L) {
        map.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE.getToken(), String.valueOf(expirationDate));
      }
      String purchaseData;
      byte[] payload;
      // A payload and verification token are sent only when purchase info has non-empty
      // purchaseData. PurchaseReportTask passes null here, so its reports carry neither.
      if (purchaseinfo != null && (purchaseData = purchaseinfo.purchaseData) != null && !purchaseData.isEmpty()) {
        map.put(AgentRequestHeader.VERIFICATION_TOKEN.getToken(), purchaseinfo.purchaseToken);
        Purchase purchase = new Purchase(license.licenseType, communications.productId, productId, licenseId,
                purchaseinfo.purchaseToken, 0, null, null, new Date(purchaseinfo.purchaseTime), new Date(expirationDate));
        ArrayList<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        mmcLogger.warn("purchase date: {} exp: {}", purchase.getPurchaseDate(), purchase.getExpirationDate());
        payload = communications.attachPurchases(purchases, map);
        // A null result from attachPurchases ends the purchase with null before any message is
        // sent.
        if (payload == null) {
          return null;
        }
      } else {
        payload = null;
      }
      Date date = new Date();
      // Formats the date in the device's default time zone, as month/day/year with 24-hour time.
      DateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      map.put(AgentRequestHeader.PURCHASE_DATE.getToken(), format.format(date));
      ClientMessage message = communications.sendMessage(new ClientControlMessage[1], map, "purchaseProduct", payload,
              communications.settings, mmcLogger);
      mmcLogger.warn("clientMessage: {}", message);
      if (message == null) {
        mmcLogger.warn("clientMessage should not be null.");
      } else {
        ClientResult clientResult = message.getClientResult();
        // These three results mean the server already holds a license for this product, so the
        // current list is fetched instead of reading items.
        if (clientResult == ClientResult.DUPLICATE_PRODUCT_LICENSE
                || clientResult == ClientResult.EXISTING_LICENSE_HIGHER_LEVEL
                || clientResult == ClientResult.EXISTING_LICENSE_SAME_LEVEL) {
          mmcLogger.warn("This license was already purchased. productId: " + productId + ", licenseId: " + licenseId);
          return communications.getLicenses3(productId);
        }
        List itemList = message.getItemList();
        if (itemList != null && itemList.size() > 0) {
          ArrayList<License> list1 = new ArrayList<>();
          // Items that are not ProductLicenseForClient are logged and skipped, so the returned
          // list can be shorter than the item list, or even empty.
          for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i) instanceof ProductLicenseForClient) {
              ProductLicenseForClient client = (ProductLicenseForClient) itemList.get(i);
              list1.add(new License(client, communications.settings.getLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS)));
            } else {
              LicenseMessageClient.logger.error(FormatHelper.newBuilder("Invalid class expected: ProductLicenseForClient was: ")
                      .append(itemList.get(i).getClass().getName()).toString());
            }
          }
          return list1;
        }
        mmcLogger.warn("No Licenses for Client");
      }
    }
    return null;
  }

    /**
     * Merges a stored license (license1) into a fresh server license. When flag is false, the
     * stored expiration replaces the server's, and the stored cancelledDate is copied unless the
     * server license is resubscribed. When flag is true, the server license is left unchanged.
     */
    public void setupMmcLicenses(License license, License license1, boolean flag)
    {
      logger.warn("lastExp: {} setupMMCLicensesFromDB  dbLastDt: {}", license.serviceId, Long.valueOf(license1.lastExpirationDate));
      if(!flag) {
        license.setExpirationDate(license1.expirationDate, true);
        if(!license.resubscribed)
          license.cancelledDate = license1.cancelledDate;
      }
    }

  /**
   * Adds the licenseId to CANCELLED_LICENSES when cancelledDate and expirationDate are both
   * positive. It takes the removal path when cancelledDate is exactly 0 and the id is present.
   * Other cases change nothing, such as cancelledDate 500 with expirationDate 0, or a negative
   * cancelledDate.
   */
  public final void updateCancelPreference(License license)
  {
    if (license.cancelledDate > 0L && license.expirationDate > 0L) {
      if (preferences.getStringSet(PrefKey.CANCELLED_LICENSES).contains(license.licenseId) == false) {
        logger.warn("Billing: cancelPref add: {} ", license.licenseId);
        preferences.setStringPref(PrefKey.CANCELLED_LICENSES, license.licenseId);
      }
    }
    else if (license.cancelledDate == 0L && preferences.getStringSet(PrefKey.CANCELLED_LICENSES).contains(license.licenseId)) {
      logger.warn("Billing: cancelPref remove: {} ", license.licenseId);
      preferences.isValidString(PrefKey.CANCELLED_LICENSES, license.licenseId);
    }
  }

    public void shutdownExecutor()
    {
      // shutdownNow tries to interrupt a running report and returns the reports still queued,
      // which are discarded here.
      executor.shutdownNow();
    }

  public List<License> unsubscribe(License license) {
    // Sends a full cancellation with no verification token rather than a report-only one.
    return unsubscribeProduct(license, null, false);
  }

  /**
   * Sends a cancelProduct request and stores each license returned in the DB. A failure to build
   * parameters leaves the labeled block early, so the shared logging and return still run. The
   * result is null when building fails, the reply is null or has no item list, or the list is
   * empty.
   */
  public List<License> unsubscribeProduct(License license, String verifyToken, boolean reportOnly) {
    logger.warn("Billing: REMOVE unsubscribe");
    LicenseMessageClient communications = this.mmcCommunications;
    String productId = license.productId;
    String licenseId = license.licenseId;
    Logger mmcLogger = LicenseMessageClient.logger;
    mmcLogger.warn("unsubscribe");
    ArrayList<License> list = null;
    request: {
      Map<String, String> map;
      try {
        map = communications.paramBuilder.buildParamMap(communications.waitForGuid);
      } catch (Exception e) {
        LicenseMessageClient.logger.error("getBasicParameterMap error: " + e);
        break request;
      }
      map.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
      map.put(AgentRequestHeader.LICENSE_ID.getToken(), licenseId);
      map.put(AgentRequestHeader.VERIFICATION_TOKEN.getToken(), verifyToken);
      // Only a true reportOnly adds this header; false leaves it out entirely.
      if (reportOnly) {
        map.put(AgentRequestHeader.REPORT_ONLY.getToken(), "true");
      }
      communications.includeInvisibleLicenses(map);
      ClientMessage message = communications.sendMessage(new ClientControlMessage[1], map, "cancelProduct", null,
              communications.settings, mmcLogger);
      if (message != null && message.getItemList() != null) {
        if (message.getItemList().size() > 0) {
          list = new ArrayList<>();
          for (int i = 0; i < message.getItemList().size(); i++) {
            if (message.getItemList().get(i) instanceof ProductLicenseForClient) {
              ProductLicenseForClient client = (ProductLicenseForClient) message.getItemList().get(i);
              list.add(new License(client, communications.settings.getLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS)));
            } else {
              LicenseMessageClient.logger.error(FormatHelper.newBuilder("Invalid class expected: ProductLicenseForClient was: ")
                      .append(message.getItemList().get(i).getClass().getName()).toString());
            }
          }
        } else {
          mmcLogger.warn("No Licenses for Client.");
        }
      }
    }
    // A license that fails to save is logged, but the full list is still returned.
    if (list != null && list.size() > 0) {
      for (License updated : list) {
        if (!updateLicenseInDb(updated)) {
          logger.error(FormatHelper.newBuilder("unsubscribe: error while updating for: ").append(updated.toString()).toString());
        }
      }
    } else {
      logger.error(FormatHelper.newBuilder("there was a problem trying to unsubscribe productId: ").append(license.productId)
              .append(", licenseId: ").append(license.licenseId).toString());
    }
    return list;
  }

    public abstract ProductBillingMethod getBillingMethod();
    public abstract boolean handleResult(int i, int j, Object result);
    public abstract void deliverResult(BillingResultListener listener,
            BillingResponseResult result, Transform<Void, List<License>> resultList);
    public void onLicenseChanged(License license){}
    public abstract void executeRequest(BillingSetupListener listener);

    public abstract long computeNextCheck(License license);

    public abstract void onStart();

    public abstract boolean startPurchaseFlow(
          ProductForClient product,
          License license,
          String productType,
          int setupStatus,
          BillingResultListener listener,
          long longParm);

    public abstract void startRenewal(
            License license,
            BillingResultListener listener,
            boolean forceCheck,
            long longParm);

    /**
     * Does nothing here. syncLicenses calls it for each resubscribed subscription-level license
     * from the server.
     */
    public void onResubscribe(License license){}

  public abstract boolean processLicenses(List<License> list);

  /**
   * Wraps a fixed license list as a Transform whose func ignores its argument and returns that
   * list. LicenseUpdateTask uses it to hand results to deliverResult.
   */
  public static class LicenseListResult implements Transform {
    public final List<License> licenses;

    public LicenseListResult(List<License> licenselist)
    {
      licenses = licenselist;
    }

    @Override
    public Object func(Object obj) {
      return licenses;
    }
  }
}
