/*
 * Refreshes license state before each queued intent is handed to a subclass. onCreate injects the
 * preferences, client info and DAO provider fields, then asks the subclass for its ProductManager.
 * getProductHolder later passes that manager, with those fields, to a new RefreshManager.
 * onHandleIntent switches the ENABLED preference on if it is off. It stops with a warning when
 * canHandleIntent returns false, and otherwise passes the refreshed BillingState to the subclass's
 * two-argument onHandleIntent.
 */
package com.velledex.billing.services;

import android.app.IntentService;
import android.content.Intent;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import agent.license.RefreshManager;
import agent.license.ProductManager;
import app.billing.fetch.error.ProviderException;
import app.billing.model.BillingState;
import f.g.q.j.database.DaoProvider;
import f.g.q.client.ClientInfo;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class BaseProductIntentService extends IntentService {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(BaseProductIntentService.class.getSimpleName());

    @Inject
    public PreferencesApi moboSharedPrefs;
    @Inject
    public ClientInfo clientContext;
    @Inject
    public DaoProvider dataUsageDataSourceFactory;

    public ProductManager productManager = null;

    /**
     * Passed to refreshLicenses on every call; it stays false unless a subclass sets it.
     */
    public boolean updateLicenses = false;


    public BaseProductIntentService(String name) {
        super(name);
    }

    /**
     * On ProviderException the hook receives the exception and the intent, and the caller gets the
     * BillingState made before the call rather than a refreshed one.
     */
    public BillingState getProductHolder(Intent intent) {
        RefreshManager refreshManager = new RefreshManager(this.productManager, this.moboSharedPrefs, this.dataUsageDataSourceFactory);
        BillingState productHolder = new BillingState();
        try {
            productHolder = refreshManager.refreshLicenses(this.updateLicenses);
        } catch (ProviderException e) {
            handleSmfWrappedException(e, intent);
        }
        return productHolder;
    }

    public abstract ProductManager getProductManager ();
    public abstract boolean canHandleIntent();
    public abstract void onHandleIntent(BillingState state, Intent intent);
    /**
     * Empty by default, so a failed refresh has no effect beyond the unrefreshed state unless a
     * subclass overrides this.
     */
    public void handleSmfWrappedException(ProviderException e, Intent i) {}

    @Override
    public void onCreate() {
        super.onCreate();
        AppSubcomponent appSubcomponent = (AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent();
        // Injection runs before getProductManager, so a subclass implementation can already use
        // the injected fields.
        appSubcomponent.injectBaseProductService(this);
        this.productManager = getProductManager();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (!this.moboSharedPrefs.getBoolean(PrefKey.ENABLED)) {
            this.moboSharedPrefs.setBoolean(PrefKey.ENABLED,true);
        }
        if (!canHandleIntent()) {
            LOGGER.warn("can't handle intent service.");
            return;
        }
        this.onHandleIntent(getProductHolder(intent), intent);
    }

}
