/*
 * Foreground intent service that blocks its worker thread while a receiver listens for
 * connectivity changes and a cancel action. For each non-null intent, the EXTRA_ACTION_INTENT
 * extra is kept in actionIntent, the receiver is registered, and the thread waits on lock until it
 * is notified or interrupted. The receiver is then unregistered and actionIntent cleared. Because
 * the single worker thread waits, later intents queue until the current wait ends.
 */
package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;

import app.alerts.ForegroundServiceHelper;
import app.prefs.ConnectionTypeInfo;
import app.logging.LoggerProvider;
import app.core.engine.BaseComponent;
import app.di.AppContextHolder;
import app.cache.manager.ProxyStateListener;
import app.cache.manager.WifiSessionReceiver;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import f.g.q.client.ClientInfo;

import javax.inject.Inject;

import org.slf4j.Logger;

public class WifiSessionListenerIntentService extends IntentService {
    public static final Logger logger
            = LoggerProvider.INSTANCE.loggerFactory.getLogger(WifiSessionListenerIntentService.class.getSimpleName());
    public ForegroundServiceHelper lifecycleHelper;
    /**
     * Holds a value only during a wait and is cleared in the finally block; it is null at other
     * times.
     */
    public Intent actionIntent;
    public BroadcastReceiver connectivityReceiver;

    @Inject
    public ConnectionDetailsManager wifiController;
    @Inject
    public CompressionProxyState connectionMonitor;
    @Inject
    public ProxyStateListener notifier;
    @Inject
    public ClientInfo appConfig;

    /**
     * The monitor the worker thread waits on; whatever ends listening has to call notify on this
     * same object while holding it.
     */
    public final Object lock = new Object();

    public WifiSessionListenerIntentService() {
        super(WifiSessionListenerIntentService.class.getSimpleName());
    }

    /**
     * Reports the connection change to the wifi controller as false before reading the current
     * connection info. Returns true for any type other than WIFI, whether or not the connection is
     * secured.
     */
    public final boolean isNotOnWifi() {
        wifiController.onConnectionChange(false);
        ConnectionTypeInfo cti = connectionMonitor.getCurrentConnectionInfo();
        logger.warn("onReceive: connectionType={} isSecured={}", cti.connectionType,
                cti.isSecure());
        return cti.connectionType != ConnectionType.WIFI;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lifecycleHelper = new ForegroundServiceHelper(this);
        lifecycleHelper.startForegroundDefault();

        // This is required to inject references using the Dependency injection
        BaseComponent injector = (BaseComponent) AppContextHolder.INSTANCE
                .getComponentContext(getApplicationContext()).getComponent();
        injector.injectWifiSessionListener(this);

        // The receiver is built after injection and is given this service.
        this.connectivityReceiver = new WifiSessionReceiver(this);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        lifecycleHelper.onHandleIntent(intent);
        if (intent != null) {
            actionIntent = intent.getParcelableExtra("EXTRA_ACTION_INTENT");
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                filter.addAction("com.melvinor.WifiSessionListenerIntentService.CANCEL_LISTENER");
                registerReceiver(connectivityReceiver, filter);

                synchronized(lock) {
                    try {
                        // A single notify on lock ends the wait with no condition re-checked,
                        // after which the finally block unregisters the receiver.
                        lock.wait();
                        logger.warn("Finished");
                    } catch (InterruptedException e) {
                        // it's ok, we were stopped early
                        logger.warn("Wait interrupted, exiting");
                    }
                }
            } finally {
                // Running in finally, the unregister happens after a normal finish, an
                // interruption, or a failure to register.
                CacheUtilities.safeUnregisterReceiver(this, connectivityReceiver);
                actionIntent = null;
            }
        }
    }
}
