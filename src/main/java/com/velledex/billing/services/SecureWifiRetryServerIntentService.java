/*
 * Concrete retry service whose product manager is built for SECURE_WIFI mode by an injected
 * factory.
 */
package com.velledex.billing.services;

import app.prefs.SecurityMode;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import agent.license.ProductManager;
import agent.license.ProductManagerFactory;

import javax.inject.Inject;

public class SecureWifiRetryServerIntentService extends RetryServerIntentService {

    @Inject
    public ProductManagerFactory productManagerFactory;

    public SecureWifiRetryServerIntentService() {
        super(SecureWifiRetryServerIntentService.class.getSimpleName());
    }

    @Override
    public ProductManager getProductManager() {
        // Fills productManagerFactory before the line below reads it, and does so each time the
        // base class asks for a manager.
        AppSubcomponent subComp = (AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent();
        subComp.injectSecureWifiRetryService(this);
        ProductManager pm = productManagerFactory.createProductManager(SecurityMode.SECURE_WIFI, true);
        return pm;
    }
}
