package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.forwarding.DnsBlockDetector;
import app.cache.manager.ProxyControlBase;
import app.prefs.ResultCallback;

/**
 * On callback, clears the global blocked-host set and submits job 14; the manager argument and the
 * result are unused.
 */
public class ClearCacheCallback implements ResultCallback {
    public final ProxyControlBase jobHandler;

    public ClearCacheCallback(DnsManager manager, ProxyControlBase jobHandler) {

        this.jobHandler = jobHandler;
    }

    @Override
    public void callback(Object result) {
        ConnectionType t = (ConnectionType)result;
        DnsBlockDetector.blockedHosts.clear();
        jobHandler.submitJob(14);
    }
}
