package agent.license;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;

import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import app.billing2.AndroidBillingProvider;
import app.billing.fetch.BillingResponseResult;
import app.billing.fetch.LicenseManager;
import app.billing.fetch.LicenseOperations;
import app.billing.fetch.error.ProviderException;
import app.billing.model.BillingContext;
import app.billing.model.BillingResultListener;
import app.billing.model.BillingSetupListener;
import app.billing.model.BillingState;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.DeleteProductsTask;
import app.agent.db.mapping.LicenseDao;
import app.agent.db.mapping.ProductDao;
import app.cache.error.EmptyException;
import app.cache.error.WrappedException;
import app.cache.usage.SettingsReader;
import app.license.License;
import app.logging.LoggerProvider;
import agent.license.message.LicenseMessageClient;
import f.g.q.j.database.CacheMaintenance;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SettingStore;
import f.g.q.client.ClientInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public class ProductManager {

    final public static Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ProductManager.class.getSimpleName());
    private final static String NAI_PREFIX = "-1@";

    private static final Object LOCK = new Object();

    private final ProductBillingMethod[] billingMethods;
    public Map<String, LicenseManager> billingProviders = new HashMap<String, LicenseManager>();
    private LicenseOperations billingProviderFactory;
    private ClientInfo sessionInfo;
    private LicenseMessageClient mmcComm;
    private final SecurityMode category;

    private SettingsReader environment;
    private final PreferencesApi preferences;

    private Set<ProductForClient> productSet;

    private boolean foundDbProducts;
    private DaoProvider dataSourceFactory;
    private CacheMaintenance productDataSource;
    private SettingStore licenseDataSource;

    private ExecutorService executor;

    private final PrefDefaults defaultsProvider;

    /**
     * Creates a ProductManager object with an implementation of LicenseMessageClient and BillingProvider
     * @param billingProviderFactory A service used to create providers for different billing methods
     * @param sessionInfo Reference to live ClientInfo instance
     * @param productDataSource Provider of the product and license data sources
     * @param mmcComm Client to perform connections with the MMC server
     * @param category The product category handled by this manager
     * @param billingMethods An array of supported billing methods
     * @param preferencesApi Reference to the Preferences instance
     * @param defaultsProvider A service allowing us to specify default values for preferences
     */
    public ProductManager(LicenseOperations billingProviderFactory, ClientInfo sessionInfo,
                          DaoProvider productDataSource, LicenseMessageClient mmcComm, SecurityMode category,
                          ProductBillingMethod[] billingMethods, PreferencesApi preferencesApi,
                          SettingsReader environment, PrefDefaults defaultsProvider) {

        this.billingProviderFactory = billingProviderFactory;
        this.mmcComm = mmcComm;
        this.category = category;
        this.billingMethods = billingMethods;
        this.preferences = preferencesApi;
        this.environment = environment;
        this.dataSourceFactory = productDataSource;
        this.sessionInfo = sessionInfo;
        this.executor = Executors.newSingleThreadExecutor();
        this.productDataSource = dataSourceFactory.getUrlDao();
        this.licenseDataSource = dataSourceFactory.getRecordDao();
        this.defaultsProvider = defaultsProvider;

        LOG.warn("ProductManager constructor called, category={}, billingMethods={}", category, billingMethods);
        LOG.warn("billingProviderFactory class: {}", billingProviderFactory.getClass().getName());
        for (ProductBillingMethod m : billingMethods) {
            LOG.warn("billingMethod: " + m);
        }
    }

    /**
     * Maps the billing method of a license to its billing code.
     *
     * @return the billing code of the billing method, -1 for other billing methods
     */
    public static int getBillingCode(License v2) {
        // the mapping follows the declaration order of the billing methods
        switch (v2.billingMethod.ordinal()) {
            // The switch keys on the enum ordinal, so reordering or inserting constants in
            // ProductBillingMethod silently changes which code a license gets.
            case 1:
                return 19576;
            case 2:
                return 19574;
            case 3:
                // The numbers are billing codes returned as they stand; only the ordinals 1 to 3
                // map to one, so ordinal 0 and any later constant give -1.
                return 19573;
            default:
                return -1;
        }
    }

    /**
     * Deletes every local product in one transaction, then resets the expiration-check dates, the
     * plan verify date, the initialized-license set and the active flag to their defaults, so that
     * the next check treats the device as unlicensed. Returns true only if the delete did not
     * throw an SQLException.
     */
    private boolean clearLocalProducts() {
        try {
            LOG.warn("Clearing local products and resetting shared prefs");
            ((AbstractSqlDao) productDataSource).flush();
            ProductDao productDao = (ProductDao) productDataSource;
            productDao.dao.runInTransaction(new DeleteProductsTask(productDao));

            // These preferences are reset only after the delete succeeds; on an SQLException they
            // keep their old values and false is returned.
            preferences.setLong(PrefKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED,
                                defaultsProvider.getDefault(PrefKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED).getLong());
            preferences.setLong(PrefKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED,
                                defaultsProvider.getDefault(PrefKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED).getLong());
            preferences.setLong(PrefKey.SERVICE_PLAN_VERIFY_DATE,
                                defaultsProvider.getDefault(PrefKey.SERVICE_PLAN_VERIFY_DATE).getLong());
            preferences.setStringSet(PrefKey.BILLING_PROVIDER_INITIALIZED_LICENSES,
                                     defaultsProvider.getDefault(PrefKey.BILLING_PROVIDER_INITIALIZED_LICENSES).getStringSet());
            preferences.setBoolean(PrefKey.LICENSE_ACTIVE,defaultsProvider.getDefault(PrefKey.LICENSE_ACTIVE).getBoolean());
            return true;
        } catch (SQLException e) {
            LOG.warn("Sql exception in clearing local products: {}", e);
        } finally {
            ((AbstractSqlDao) productDataSource).close();
        }
        return false;
    }

    /**
     * Attempts to shutdown all providers
     */
    public void shutdownProviders() {
        // shutdownNow interrupts any running task, and this executor is never recreated, so the
        // manager cannot be used after this call.
        executor.shutdownNow();
        if( billingProviders != null) {
            for( LicenseManager billprovider : billingProviders.values() ) {
                billprovider.shutdownExecutor();
            }
        }
    }

    /**
     * Stores one server product, converting the dates to epoch milliseconds and the category and
     * billing method to their names. Returns false on an SQLException, and the caller only logs
     * it.
     */
    private boolean createProductInDb(ProductForClient p) {
        try {
            LOG.warn("createProductInDB billingMethod: {}", p.getProductBillingMethod());
            ((AbstractSqlDao) productDataSource).flush();
            ((ProductDao) productDataSource).insertProduct(p.getProductId(), p.getProductName(), p.getOid(), p
                    .getShortDescription(), p.getLongDescription(), p.getTermsAndConditions(), p.getProductCategory()
                                                                                                .toString(), p
                                                                   .getCreateDate().getTime(), p.getUpdateDate()
                                                                                                .getTime(), p
                                                                   .getProductBillingMethod().name());
            return true;
        } catch (SQLException e) {
            LOG.error("error, SQLException", e);
        } finally {
            ((AbstractSqlDao) productDataSource).close();
        }
        return false;
    }//createProductInDb()

    /**
     * Sets the expiration date of the license and forwards the new
     * expiration to the message client.
     *
     * @param license license to expire
     * @param exp new expiration date
     * @param validatedExpiration whether the expiration date is also stored as the last expiration date
     */
    public void expireLicense(License license, long exp, boolean validatedExpiration) {

        license.expirationDate = exp;
        if (validatedExpiration) {
        	license.lastExpirationDate = license.expirationDate;
        }
        mmcComm.updateExpiration(license, license.expirationDate);
        LOG.warn("lastExp: expireLicenseWithDateLong: license: {}, setValidatedExpiration {} expDat: {}, lastExpDt: {}",
                license.serviceId, validatedExpiration, license.expirationDate, license.lastExpirationDate);
    }

    /**
     * Registers a provider for the method if none exists, then returns it, or null if creation
     * failed. Any call that needs a provider goes through here, so this is also the point where
     * one is created lazily.
     */
    public LicenseManager getBillingProvider(ProductBillingMethod billingMethod) {

        LOG.warn("getAvailableBillProvider for {}", billingMethod);

        registerBillingProvider(billingMethod);
        if (billingProviders != null) {
            // The lookup uses the method name, but registerBillingProvider stores every provider
            // under the Google Play key, so any other method finds nothing here and this returns
            // null.
            LicenseManager lm = billingProviders.get(billingMethod.name());
            if (lm != null) {
                // The provider gets a back reference to this manager each time it is handed out.
                lm.mmcService = this;
                return lm;
            }
        }
        LOG.error("could not return billing provider");
        return null;
    }

    public String describeProviders() {

        for ( LicenseManager p : billingProviders.values() ) {

        }
        return "";
    }

    /**
     * This function gets the licenses of the products for all supported
     * billing methods.
     *
     * @param cmd         command to run when the products were queried
     * @param fromUI      indicates if command is called from the ui
     * @param billContext reference to billing context
     * @return List<Lic> or null if the command was run
     * @throws ProviderException
     */
    @SuppressWarnings("unchecked")
    public List<License> fetchLicenses(Runnable cmd, boolean fromUI, BillingContext billContext) throws ProviderException {
        LOG.warn("getLicenses from server");

        long tm = System.currentTimeMillis();
        BillingState productHolder = getProductHolder(fromUI, billContext);
        // productSet keeps its previous value when the holder carries no product set.
        if (productHolder.products != null) {
            productSet = productHolder.products;
        }

        long elapsed = System.currentTimeMillis() - tm;
        LOG.warn("took " + elapsed + " to load licenses");

        // When queried is set, the command runs instead of returning licenses.
        if (productHolder.queried) {
            cmd.run();
            return null;
        }

        List<License> licenses = productHolder.licenses;


        boolean expired = productHolder.expired;
        LOG.warn("expired? " + expired);
        // LICENSE_ACTIVE is the inverse of the expired flag; getProductHolder has already written
        // the same value.
        preferences.setBoolean(PrefKey.LICENSE_ACTIVE, expired ? false : true);
        return licenses;

    }

    /**
     * This function gets the licenses from the local database.
     *
     * @return List or licenses
     */
    public List<License> getLicensesForProducts() {
        //check if we have products (then use the product id from that product to find the licenses)
        List<License> licenses = new ArrayList<License>();

        List<ProductForClient> thisproducts = getProductsFromDb();

        if ( thisproducts != null && thisproducts.size() > 0
            && preferences.getBooleanDefaultTrue(PrefKey.BILLING_METHOD) ) {
            LOG.warn("billing methods should be processed: {}",thisproducts.size());
        } else {
            return null;
        }

        productSet = new HashSet<ProductForClient>();
        productSet.addAll(thisproducts);

        // Billing methods are the outer loop, so the licenses come out grouped by method in the
        // configured order, and products within each method in database order.
        for (ProductBillingMethod method : billingMethods) {
            for (ProductForClient p : thisproducts) {
                if (p.getProductBillingMethod().equals(method)) {
                    LicenseManager billingProvider = getBillingProvider(method);

                    if (billingProvider == null) {
                        LOG.error("could not get billing provider to get licenses from database");
                        continue;
                    }
                    List<License> l = billingProvider.getLicensesFromDb(p.getProductId());
                    licenses.addAll(l);
                }
            }//for list of products
        }//for list of billing methods

        if (licenses.isEmpty() ) {
            LOG.warn("No licenses retrieved for billingMethods");
            licenses = null;
            return licenses;
        }

        LOG.warn("retreived {} licenses", licenses.size() );
        return licenses;
    }//getLicensesFromDb()

    /**
     * Local database access is guarded by a lock. Products are retrieved from
     * the MMC server when they need to be created or updated locally.
     *
     * @param needUpdate         boolean indicating whether local products need an update
     * @param billingMethod      reference to the corresponding billing method
     * @return ProductForClient instance to return or null
     * @throws ProviderException
     */
    private ProductForClient getProduct(boolean needUpdate, ProductBillingMethod billingMethod)
            throws EmptyException, ProviderException {

        // Returns null at once when the MMC client is disabled; no local lookup is made.
        if (preferences.getBoolean(PrefKey.MMC_CLIENT_DISABLED) ) {
            return null;
        }

        LOG.debug("getProduct billingMethod={}, needUpdate={}", billingMethod, needUpdate);
        String currentAgentNai = mmcComm.paramBuilder.getNai();
        LOG.debug("getProduct: currentNAI={}", currentAgentNai);

        ProductForClient dbProd = null;
        ProductForClient serverProd = null;
        boolean needLocalCreate;

        synchronized (LOCK) {

            // foundDbProducts is shared instance state that getProductHolder copies into its
            // result, so it is written only while LOCK is held.
            foundDbProducts = false;
            // A matching or first-seen NAI trusts the local products. A changed NAI goes through
            // needsLocalRefresh, which may wipe them.
            if (verifyNai(currentAgentNai)) {
                List<ProductForClient> dbProds = getProductsFromDb();
                if (dbProds != null && dbProds.size() > 0) {
                    LOG.warn("found products in DB, size: {}  billingMethod 0: {}", dbProds.size(), dbProds.get(0).getProductBillingMethod());
                    foundDbProducts = true;
                    needLocalCreate = false;
                    dbProd = findProduct(dbProds, billingMethod);
                    if (dbProd != null) {
                        LOG.debug("dbProduct={}", dbProd.toString());
                        //TODO: How does this needUpdate affect service plans in Agent UI?
                        if (dbProd.getUpdateDate().getTime() > System.currentTimeMillis()) {
                            needUpdate = true;
                        }
                    }
                } else {// in this case just go through the refresh products flow.
                    LOG.warn("no products found in DB, getting them from server.");
                    // needUpdate is cleared here because an empty database needs a create, not an
                    // update, of each product.
                    needUpdate = false;
                    needLocalCreate = true;
                }
            } else {
                List<ProductForClient> prodlist = getProductsFromDb();
                needLocalCreate = needsLocalRefresh(prodlist, false);
            }

        }//end synchronized

        if (needLocalCreate || needUpdate) {
            LOG.debug("getProduct before lock needCreate={}, needUpdate={}", needLocalCreate, needUpdate);
            List<ProductForClient> products = null;
            if(preferences.getBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN)){
                // fetch the products of this category from the MMC server
                fetchProducts:
                if (preferences.getString(PrefKey.MMC_ADDRESS).isEmpty()) {
                    LicenseMessageClient.logger.debug("getProducts - MMC DISABLED");
                } else {
                    Logger mmcLog = LicenseMessageClient.logger;
                    mmcLog.warn("getProducts() category={}", category);
                    Map<String, String> params;
                    try {
                        mmcLog.warn("smf upgrade: mmcComm getProd build nvpMap");
                        params = mmcComm.paramBuilder.buildParamMap(mmcComm.waitForGuid);
                    } catch (Exception e) {
                        mmcLog.error("getBasicParameterMap error: {}", e);
                        // Without base parameters the request is not sent at all.
                        break fetchProducts;
                    }
                    params.put(AgentRequestHeader.PRODUCT_CATEGORY.getToken(), category.name());
                    long start = System.currentTimeMillis();
                    // The item list may hold other message types; these are logged and skipped. A
                    // single invalid product, however, discards the whole server result.
                    ClientMessage message = mmcComm.sendMessage(new ClientControlMessage[1], params, "getProducts",
                                                                null, preferences, mmcLog);
                    mmcLog.debug("getProducts() MMC call elapsedTime(ms)={}", System.currentTimeMillis() - start);
                    if (message != null && message.getItemList() != null) {
                        List<ProductForClient> serverProducts = new ArrayList<ProductForClient>();
                        if (message.getItemList().size() > 0) {
                            for (int i = 0; i < message.getItemList().size(); i++) {
                                if (message.getItemList().get(i) instanceof ProductForClient) {
                                    ProductForClient pfc = (ProductForClient) message.getItemList().get(i);
                                    if (!pfc.productIsValid()) {
                                        mmcLog.warn("!pfc.productIsValid()");
                                        break fetchProducts;
                                    }
                                    serverProducts.add(pfc);
                                } else {
                                    mmcLog.error("Invalid class expected: ProductForClient was: "
                                                 + message.getItemList().get(i).getClass().getName());
                                }
                            }
                            mmcLog.warn("product list size: {}", serverProducts.size());
                        } else {
                            mmcLog.warn("No Products for Client.");
                        }
                        // An empty server response becomes an empty list, which is treated the
                        // same as a failed fetch below.
                        products = serverProducts;
                    }
                }
		    }

            synchronized (LOCK) {

                LOG.debug("getProduct after lock needCreate={}, needUpdate={}", needLocalCreate, needUpdate);

                List<ProductForClient> dbP = null;
                if( needLocalCreate ) {
                    if (verifyNai(currentAgentNai)) {
                        dbP = getProductsFromDb();
                        // Another thread may have created the products while the request was
                        // running; if so, nothing more needs to be created here.
                        needLocalCreate = (dbP == null || dbP.isEmpty());
                    } else {
                        dbP = getProductsFromDb();
                        needLocalCreate = needsLocalRefresh(dbP, false);
                    }
                    foundDbProducts = !needLocalCreate;
                }

                if (!needLocalCreate && !needUpdate) {
                    // Nothing is written in this case, and the answer comes from the local
                    // products.
                    return findProduct( (dbP != null? dbP : getProductsFromDb() ), billingMethod);
                }

                if (products != null && products.size() > 0) {
                    LOG.warn("products from server: " + products.size());
                    LOG.warn("Setting sharedPref NAI: {}", currentAgentNai);
                    // The NAI is saved only when the server actually returned products, so it
                    // stays linked to the data that is stored.
                    saveNai(currentAgentNai);

                    Iterator<ProductForClient> it = products.iterator();
                    while (it.hasNext()) {
                        ProductForClient p = it.next();
                        LOG.warn("productId={} , needCreate={}, needUpdate={}", p.getProductId(), needLocalCreate, needUpdate);
                        // Create takes priority over update. Failures are logged per product, and
                        // the loop goes on with the next one.
                        if (needLocalCreate) {
                            boolean wasCreated = createProductInDb(p);

                            if (!wasCreated) {
                                //TODO: need to do something here?
                                LOG.warn("could not create: " + p.getProductId() + ", in the db.");
                            }
                        } else if (needUpdate) {
                            boolean updated = updateProductInDb(p);

                            if (!updated) {
                                //TODO: need to do something here?
                                LOG.warn("could not update: " + p.getProductId() + ", in the db.");
                            }
                        }
                    }
                    serverProd = findProduct(products, billingMethod);
                } else {
                    LOG.warn("Could not find matching products in the server. No offering available for " + category.toString());
                }
            }//end synchronized
        }
        return serverProd != null ? serverProd : dbProd;
    }

    /**
     * This method finds a service plan from a list given a billing method.
     *
     * @param products      list of products
     * @param billingMethod billing method to match via product billing method
     * @return null or product matching @param billingMethod
     */
    private ProductForClient findProduct(List<ProductForClient> products, ProductBillingMethod billingMethod) {
        ProductForClient product = null;
        Iterator<ProductForClient> it = products.iterator();
        while (it.hasNext()) {
            ProductForClient p = it.next();
            //TODO: need to verify if the product category is right for Agent
            if (p.getProductCategory().equals(category.toString()) && p.getProductBillingMethod().equals
                    (billingMethod)) {
                product = p;
                break;
            }
        }
        LOG.debug("getProductFromProducts found={}, category={}, billingMethod={}", product == null ? "NO" : "YES",
                  category, billingMethod);
        return product;
    }

    /**
     * This method is a simple encapsulation for an objects data BillingState to
     * be returned after an operation providing return data and status along numerous points within the operation.
     *
     * @param needPostExpiredQuery forces the products to be updated and the default billing method to be used
     * @return the product holder with the products and licenses found
     * @throws ProviderException
     */
    public BillingState getProductHolder(boolean needPostExpiredQuery, BillingContext cmgr) throws ProviderException {
        BillingState productHolder = new BillingState();
        List<License> licenses = new ArrayList<License>();
        ProductBillingMethod billingMethod;
        HashSet<ProductForClient> productSet = new HashSet<ProductForClient>();

        boolean hasBillingMethod = preferences.getBooleanOrDefault(PrefKey.BILLING_METHOD, false);
        LOG.warn("Billing: getProductHolder, billing method set? {} as: {} ",
                 hasBillingMethod, preferences.getString(PrefKey.BILLING_METHOD));

        // valueOf throws if the stored string is not a constant name. The chosen billingMethod is
        // only logged; the loop below covers all methods.
        if (!needPostExpiredQuery && preferences.getBooleanDefaultTrue(PrefKey.BILLING_METHOD)) {
            billingMethod = ProductBillingMethod.valueOf(preferences.getString(PrefKey.BILLING_METHOD));
        } else {
            billingMethod = billingMethods[0]; // default to first in list
        }

        if (needPostExpiredQuery) {
            LOG.warn("Billing: Billing getProductHolder force update: forcing billing method: {} default: {}",
                     billingMethod,
                     preferences.getString(PrefKey.BILLING_METHOD)
            );
        }

        // A lower selection order means a higher preference. Starting at UNKNOWN means any real
        // method, assuming it ranks below UNKNOWN, can be stored.
        int highestSelectOrder = ProductBillingMethod.UNKNOWN.getSelectionOrder();

        // wasFromCache is ANDed over every license, so one unexpired license anywhere makes it
        // false for good.
        boolean wasFromCache = true; // assume was from cache until it is known otherwise below

        for (ProductBillingMethod method : billingMethods) {

            List<License> l;

            LOG.warn("getLicenses billingMethod: {}", method.toString());

            try {
                ProductForClient p = getProduct(needPostExpiredQuery, method);
                if (p != null) {
                    productSet.add(p);
                    LOG.warn("Billing: getLicenses productId: {}", p.getProductId());
                    // Creates a fresh provider for each query instead of using the registered one;
                    // the cast requires the factory to be an AndroidBillingProvider.
                    LicenseManager billingProvider = ((AndroidBillingProvider) billingProviderFactory)
                            .createBillingProvider(method, mmcComm.waitForGuid);

                    l = billingProvider.getLicenses2(p.getProductId(), needPostExpiredQuery, cmgr );
                    if ( l != null && l.size() > 0) {
                        // from cache will if all licenses uncertain after check determine if all are expired only...
                        for ( License lic : l ) {
                            wasFromCache &= lic.isExpired();
                        }

                        // if all were not expired or at least one product available let's use
                        if( !wasFromCache || productHolder.products == null ) {

                            ProductBillingMethod method1 = l.get(0).billingMethod;

                            // only save the highest order or first sign that a billing method may exist for the app
                            if( method1.getSelectionOrder() < highestSelectOrder ) {
                                highestSelectOrder = method1.getSelectionOrder();
                                //TODO: need to verify that method is the same as p.getProductBillinMethod
                                LOG.warn("getProductHolder setting billing method in preferences: " + method1);
                                preferences.setString(PrefKey.BILLING_METHOD, method1.name());
                            }
                        }

                        registerBillingProvider(p.getProductBillingMethod());

                        licenses.addAll(l);

                    }
                }
            } catch (Exception e) {
                LOG.error("getLicenses(ProductHolder) - Exception", e);
            } finally {
                // The finally block records foundDbProducts from the last getProduct call, even
                // when an exception was thrown.
                productHolder.fromCache = foundDbProducts;
            }
        }//while iterating over billing methods

        productHolder.licenses = licenses;
        productHolder.products = productSet;
        LOG.warn("licenses set in product holder: {}", productHolder.licenseCount());

        productHolder.expired = wasFromCache;

        LOG.warn("getProductHolder expired? {}", wasFromCache);
        preferences.setBoolean(PrefKey.LICENSE_ACTIVE, wasFromCache ? false : true );

        return productHolder;
    }

    /**
     * Method used to retrieve all service plans (products) stored in the client database
     *
     * @return List of products (completed product records)
     */
    public List<ProductForClient> getProductsFromDb() {

        List<ProductForClient> productList = null;
        LOG.debug("getProductsFromDatabase category={}", category);
        try {
            ((AbstractSqlDao) productDataSource).flush();
            productList = ((ProductDao) productDataSource).findByCategory(category);
        } catch (SQLException e) {
            LOG.error("SQLException accessing productDataSource", e);
        } finally {
            ((AbstractSqlDao) productDataSource).close();
        }
        return productList;
    }

    /**
     * Triggers an update for each of the current billing providers
     *
     * @param userHandle Handle setup to update bill providers with
     */
    public void updateProviders(final BillingSetupListener userHandle) {

        // Each provider receives the same listener; when there are no providers, nothing is
        // called.
        for( LicenseManager provider : billingProviders.values() ) {
            provider.executeRequest(userHandle);
        }

    }

    /**
     * Returns false only when a stored NAI exists and differs from the current one. An empty
     * stored value is treated as a match and replaced with the current NAI, subject to the filter
     * in saveNai. agentNai must not be null when a value is stored.
     */
    private boolean verifyNai(String agentNai) {
        String preferenceNai = preferences.getString(PrefKey.AGENT_NAI);
        LOG.warn("NAI verification preferenceNAI: {}   clientRecord NAI: {}", preferenceNai, agentNai);
        if (preferenceNai.isEmpty()) {
            LOG.warn("Preference NAI is empty!");
            saveNai(agentNai);
        } else if (!agentNai.equals(preferenceNai)) {
            LOG.warn("NAIs Do not match");
            return false;
        }
        return true;
    }//verifyNAI()

    /**
     * Returns true when there are no local products, or when no local license is active and the
     * wipe succeeds. If a license is still active, the stale products are kept.
     */
    private boolean needsLocalRefresh(List<ProductForClient> dbP, boolean needCreateIn) {
        boolean needCreate = needCreateIn;
        if (dbP == null || dbP.size() == 0) {
            needCreate = true;
        } else {
            // true as soon as one local license is not expired
            boolean activeLocalLicenses = false;
            try {
                ((AbstractSqlDao) licenseDataSource).flush();
                List<License> licenses = ((LicenseDao) licenseDataSource).findAllLicenses();
                if (licenses.size() > 0) {
                    Iterator<License> it = licenses.iterator();
                    while (it.hasNext()) {
                        License lic = it.next();
                        if (!lic.isExpired()) {
                            activeLocalLicenses = true;
                            break;
                        }
                    }
                }
            } catch (SQLException e1) {
                LOG.info("hasActiveLocalLicenses sql exception: {}", e1);
            }finally {
                ((AbstractSqlDao) licenseDataSource).close();
            }
            if (!activeLocalLicenses && clearLocalProducts()) {
                needCreate = true;
                LOG.warn("Local DB has been cleared due to NAI mismatch");
            }
        }
        return needCreate;
    }

    /**
     * @param product     associated service plan
     * @param license     associated service
     * @param developer   developer payload
     * @param reqCode     request code associated with this operation
     * @param userHandle  user handle
     * @param timeoutMins timeout in minutes
     */
    public void purchase(ProductForClient product, License license, String developer, int reqCode, final
                         BillingResultListener userHandle, long timeoutMins) {

        // A missing provider is reported to the listener as billing unavailable instead of
        // throwing.
        LicenseManager billingProvider = getBillingProvider(license.billingMethod);// should be the billing provider
        if (billingProvider == null) {
            LOG.error("could not get billing provider for billing method {} in order to purchase", license.billingMethod);
            userHandle.onLicensesResolved(BillingResponseResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            return;
        }

        LOG.debug("purchase: billingProvider={}", billingProvider.getBillingMethod().toString());
        billingProvider.startPurchaseFlow(product, license, developer, reqCode, userHandle, timeoutMins);

    }//purchase()

    /**
     * Factory method called to create and register billing provider within
     * <code>billingProviders</code> - if it has already been created then skip
     * creation.
     *
     * @param method enum value of billing method
     */
    private void registerBillingProvider(ProductBillingMethod method) {

        LOG.warn("setting billing provider: {} ", method.name());

        // The map is created again if it is null. Otherwise a provider already present under the
        // method name stops creation.
        if (billingProviders == null) {
            billingProviders = new HashMap<String, LicenseManager>();
        } else if (billingProviders.containsKey(method.name())) {
            LOG.warn("billing provider already exist for {}", method.name());
            return;
        }

        LicenseManager billingProvider;
        try {
            billingProvider = ((AndroidBillingProvider) billingProviderFactory)
                    .createBillingProvider(method, mmcComm.waitForGuid);
            // the provider is always registered under the Google Play key
            billingProviders.put(ProductBillingMethod.GOOGLE_PLAY_STORE.name(), billingProvider);
        } catch (WrappedException e) {
            LOG.error("Billing Provider not available: {}", method);
        }
        LOG.warn("total billing providers: {}", billingProviders.size());
    }

    /**
     * Forwards unsubscribe of license to the selected provider.
     *
     * @param license Licence to unsubscribe, forwarding to selected payment provider
     * @return List of licenses
     */
    public List<License> unsubscribe(License license) {

        LicenseManager billingProvider = getBillingProvider(license.billingMethod);// get
        if (billingProvider == null) {
            LOG.error("billing provider is null, is there no provider available for productId: {}", license.productId);
            return null;
        }

        LOG.debug("unsubscribe: billingProvider={}", billingProvider.getBillingMethod().toString());
        return billingProvider.unsubscribe(license);
    }//unsbscribe()

    public boolean updateLicense(License license) {

        LicenseManager billingProvider = getBillingProvider(license.billingMethod);// get
        if (billingProvider == null) {
            LOG.error("could not get billing provider to update license in database");
            return false;
        }
        return billingProvider.updateLicenseInDb(license);
    }//updateLicense()

    private void saveNai(String currentNAI) {
        // The NAI is not stored when it is null, has 3 characters or fewer, or starts with the
        // "-1@" prefix. For example, "-1@abc" is never saved.
        if ( currentNAI != null && currentNAI.length() > 3 && !currentNAI.substring(0,3).equals(NAI_PREFIX) ) {
            preferences.setString(PrefKey.AGENT_NAI, currentNAI);
        }
    }

    private boolean updateProductInDb(ProductForClient p) {
        try {
            ((AbstractSqlDao) productDataSource).flush();
            int count = ((ProductDao) productDataSource).updateProduct(p);
            // Exactly one affected row counts as success; 0 or more rows return false.
            if (count != 1) {
                LOG.warn("Updated products DB, " + count + " number of rows affected for product: " + p.getProductId());
                return false;
            }
            return true;
        } catch (SQLException e) {
            LOG.error("SQLException ", e);
        } finally {
            ((AbstractSqlDao) productDataSource).close();
        }
        return false;
    }
}//class ProductManager
