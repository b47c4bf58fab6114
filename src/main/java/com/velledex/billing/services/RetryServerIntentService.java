/*
 * Checks whether stored purchases are in a known sync state and, if not, retries syncing licenses
 * with their billing provider. onHandleIntent exits early when PURCHASE_TO_MMC_STATE_KNOWN is
 * already set or there is no connection. Otherwise it loads products and licenses once from the
 * subclass's ProductManager, then loops up to RETRIES times, writing the outcome to that flag and
 * sleeping after each pass. For Play Store products, syncWithGooglePlay polls
 * billingSetupFinished, which onBillingSetupFinished sets, before handing the licenses to the
 * provider. onCreate starts foreground mode before injection, and onDestroy requires the
 * foreground helper to exist.
 */
package com.velledex.billing.services;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.config.MoboConfigInstance;

import app.alerts.ForegroundServiceHelper;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import app.cache.manager.ProxyStateListener;
import app.cache.ConnectionDetailsManager;
import app.license.License;
import app.billing.fetch.BillingResponseResult;
import app.billing.fetch.LicenseManager;
import app.billing.fetch.error.ProviderException;
import app.billing.model.BillingSetupListener;
import app.billing.model.BillingState;
import f.g.q.j.database.DaoProvider;
import f.g.q.client.ClientInfo;
import app.cache.usage.SettingsReader;
import agent.license.ProductManager;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * This service is checking user's current purchases with Google and the backend. If they
 * are out of sync, it will retry to update their purchase state.
 */
public abstract class RetryServerIntentService extends IntentService implements BillingSetupListener {
    private static final Logger LOGGER =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(RetryServerIntentService.class.getName());

    /**
     * Five seconds between polls while billing setup has not finished.
     */
    private static final long GOOGLE_THREAD_SLEEP = 5 * 1000;
    /**
     * Read once from global config at class load; it bounds both the outer sync loop and the setup
     * wait inside syncWithGooglePlay.
     */
    private static final int RETRIES = MoboConfigInstance.get().getGlobal().getRetryPurchaseSyncTimes();
    /**
     * Milliseconds for Thread.sleep after every pass of the outer loop, the final pass included.
     */
    private static final long LAUNCH_RETRY_THREAD_SLEEP = MoboConfigInstance.get().getGlobal().getRetryPurchaseSyncDelay();

    @Inject
    public ConnectionDetailsManager connDetailsManager;
    @Inject
    public PreferencesApi moboSharedPrefs;
    @Inject
    public DaoProvider dataSourceFactory;
    @Inject
    public SettingsReader telephonyManager;
    @Inject
    public ProxyStateListener platformRestrictions;
    @Inject
    public ClientInfo clientContext;
    public ForegroundServiceHelper foregrounder;

    /**
     * Written by onBillingSetupFinished and polled by syncWithGooglePlay; once true it stays true
     * for this instance.
     */
    private boolean billingSetupFinished = false;
    private ProductManager productManager;

    public RetryServerIntentService(String name) {
        super(name);
    }

    abstract public ProductManager getProductManager();

    /**
     * The provider is chosen by the billing method of licenses.get(0) only, so the list must be
     * non-empty, as the caller checks. Once setup is done, one attempt is made. Before that, each
     * pass costs one retry and a five-second sleep. Example: with RETRIES = 3 and setup never
     * finishing, there are three sleeps of about 15 seconds in all, and the result is false.
     */
    private boolean syncWithGooglePlay(List<License> licenses) {
        boolean syncSuccessful = true;
        int retry = RETRIES;
        LOGGER.debug("syncPurchases with Google play");

        do {
            if (billingSetupFinished) {

                if (productManager.billingProviders == null) {
                    productManager.LOG.error("billing provider is null, is there no provider available?");
                    syncSuccessful = false;
                } else {
                    LicenseManager lcmgr = productManager.getBillingProvider(licenses.get(0).billingMethod);
                    if (lcmgr != null) {
                        syncSuccessful = lcmgr.processLicenses(licenses);
                    } else {
                        productManager.LOG.error("could not get billing provider to sync licenses");
                        syncSuccessful = false;
                    }
                }
                // Zeroing retry ends the loop after this single attempt, whether it succeeded or
                // not.
                retry = 0;

            } else {
                LOGGER.debug("google billing setup not finished yet");
                retry--;
                // An interrupt only cuts the sleep short; the retry has already been counted.
                try {
                    Thread.sleep(GOOGLE_THREAD_SLEEP);
                } catch (InterruptedException e) {
                    // ignore this exception, we can re-try the sync.
                }
                if (retry == 0) {
                    LOGGER.debug("could not set up google billing.");
                    syncSuccessful = false;
                }
            }
        } while (retry > 0);
        return syncSuccessful;
    }

    @Override
    public void onBillingSetupFinished(BillingResponseResult result) {
        // Any other result leaves the flag false, so the wait loop keeps polling until its retries
        // run out.
        if (result == BillingResponseResult.BILLING_RESPONSE_RESULT_OK) {
            billingSetupFinished = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper is created and started before injection; onHandleIntent and onDestroy both
        // depend on this field being set.
        this.foregrounder = new ForegroundServiceHelper(this);
        foregrounder.startForegroundDefault();
        AppSubcomponent subComp = (AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent();
        subComp.injectRetryServerService(this);
    }

    @Override
    public void onDestroy() {
        // Throws if onCreate never created the helper, before the superclass teardown runs.
        Objects.requireNonNull(foregrounder);
        super.onDestroy();
    }

    @Override
    public void onHandleIntent( Intent intent ) {
        LOGGER.debug( "onHandleIntent" );
        // Every intent reaches the helper, including those that leave through the early returns
        // below.
        foregrounder.onHandleIntent(intent);
        // first check if we are already successfully synced
        if( moboSharedPrefs.getBoolean( PrefKey.PURCHASE_TO_MMC_STATE_KNOWN ) ) {
            LOGGER.info( "Purchases are already synchronized. Exiting..." );
            return;
        }

        // second check if we have available network connection
        if (!connDetailsManager.isConnected()) {
            LOGGER.debug("No intenet connection available. This service will not run but will be kicked off later by a conn. change.");
            return;
        }

        // Asked for again on each intent; syncWithGooglePlay reads it through this field.
        productManager = getProductManager();
        int retry = RETRIES;
        BillingState state = new BillingState();
        Set<ProductForClient> products = null;
        boolean syncSuccessful = false;
        // Fetched once, outside the retry loop, so later passes reuse the same products and
        // licenses. On ProviderException the empty BillingState created above stays in place.
        try {
            // get all the products and licenses.
            state = productManager.getProductHolder(false, null);
        } catch (ProviderException e ) {
            LOGGER.debug("SmfWrappedException: {}", (Throwable) null);
        }
        products = state.products;
        // Each product overwrites syncSuccessful, so a pass keeps only the outcome of the last
        // product iterated. With null products or no licenses, the flag stays false and the loop
        // runs all RETRIES passes.
        do {
            // go through the retrieved products
            if (products != null) {
                List<License> l = state.licenses;
                if (l != null && l.size() > 0 ) {
                    for (ProductForClient product : products) {
                        if (product.getProductBillingMethod() == ProductBillingMethod.GOOGLE_PLAY_STORE) {
                            // try to sync purchases with google
                            productManager.updateProviders(this);
                            syncSuccessful = syncWithGooglePlay(l);
                        } else if (product.getProductBillingMethod() == ProductBillingMethod.SPRINT_PREMIUM_SERVICE) {
                            LOGGER.debug("Acme premium service, set to known state.");
                            // Billing methods other than Play Store need no sync here, so they
                            // count as success.
                            syncSuccessful = true;
                        } else {
                            LOGGER.warn("unsupported billing methods: {}, set to known state.", product.getProductBillingMethod());
                            syncSuccessful = true;
                        }
                    }
                }
            }

            // Written after every pass, failures included, so a later intent finds the flag false
            // and tries again.
            moboSharedPrefs.setBoolean( PrefKey.PURCHASE_TO_MMC_STATE_KNOWN, syncSuccessful );
            LOGGER.debug("sync successful? " + syncSuccessful );
            try {
                // Sleeps even after a successful last pass, which delays the end of this intent.
                Thread.sleep(LAUNCH_RETRY_THREAD_SLEEP);
            } catch (InterruptedException e) {
                // log this exception and continue
                LOGGER.info("interrupted ", e);
            }
            // Example: with RETRIES = 3 and every pass failing, there are three passes and three
            // sleeps; success on the first pass stops after one.
            retry--;
        } while (!syncSuccessful && retry > 0);
    }

}
