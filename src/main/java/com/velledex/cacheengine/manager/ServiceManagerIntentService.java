package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Intent;

import app.console.MmcClient;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.cache.manager.FcmTokenHandler;
import app.logging.LoggerProvider;
import app.prefs.PreferencesApi;

import org.slf4j.Logger;

/**
 * Works off the service manager's commands on a worker thread. Today it handles the FCM token:
 * an intent with an "fcm_token" extra has the token stored and sent to the console through
 * {@link FcmTokenHandler}.
 *
 * <p>The component injects the fields when the service is created; when the preferences or
 * console client are missing the token is not sent, and that is logged.
 */
public class ServiceManagerIntentService extends IntentService {

    public static final Logger LOGGER
            = LoggerProvider.INSTANCE.loggerFactory.getLogger(ServiceManagerIntentService.class.getSimpleName());

    public static final String EXTRA_FCM_TOKEN = "fcm_token";

    public PreferencesApi preferences;
    public MmcClient vpnManager;

    public ServiceManagerIntentService() {
        // The name is given to the single worker thread; intents are handled there one at a time,
        // in arrival order.
        super(ServiceManagerIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent())
                .injectServiceManagerIntentService(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass a null intent when it restarts the service; there is then no
        // command to run.
        if (intent == null) {
            return;
        }
        String token = intent.getStringExtra(EXTRA_FCM_TOKEN);
        if (token == null) {
            LOGGER.debug("onHandleIntent: nothing to do");
            return;
        }
        // When injection left either field unset, the token from this intent is dropped, not
        // retried.
        if (preferences == null || vpnManager == null) {
            LOGGER.warn("onHandleIntent: FCM token not sent, service not injected");
            return;
        }
        // Runs on the worker thread and blocks it, so the next queued intent waits until the token
        // is stored and sent.
        new FcmTokenHandler(this, token).run();
    }
}
