/*
 * Holds the collaborators shared by data-compression-proxy tasks and, when constructed, registers
 * a callback with the auth source. When that callback fires it refreshes the proxy config for the
 * current connection and then calls the enable task's onChanged.
 */
package app.cache.forwarding;

import com.velledex.common.config.DataCompressionProxyManager;

import app.cache.CompressionProxyState;
import app.cache.manager.ConnectionStateListener;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import auth.proxy.ClientAuthSource;

public abstract class BaseDcpTask implements ConnectionStateListener {

    public CompressionProxyState settings;
    public PreferencesApi store;
    public DataCompressionProxyManager compressionProxyManager;
    public NetworkPolicy connectivity;
    public ClientAuthSource callbackRegistry;

    public BaseDcpTask(CompressionProxyState state,
                       PreferencesApi prefs,
                       DataCompressionProxyManager compressionProxyManager,
                       NetworkPolicy connectivity,
                       ClientAuthSource callbackRegistry) {
        this.settings = state;
        this.store = prefs;
        this.compressionProxyManager = compressionProxyManager;
        this.connectivity = connectivity;
        this.callbackRegistry = callbackRegistry;

        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void callback(Void result) {
                // The config is updated before onChanged runs so that the prober reads the
                // refreshed settings. The cast means the callback works only when this instance is
                // a DcpEnableTask. onChanged(false, true) asks for a scheduled run that does not
                // use the test URL.
                BaseDcpTask.this.compressionProxyManager.updateDcpConfig(
                        settings.getCurrentConnectionInfo(),
                        store,
                        BaseDcpTask.this.connectivity);
                ((DcpEnableTask) BaseDcpTask.this).onChanged(false, true);
            }
        };
        // Registration comes last so the callback's reads through BaseDcpTask.this see fields that
        // are already assigned.
        callbackRegistry.setCallback(callback);
    }

}
