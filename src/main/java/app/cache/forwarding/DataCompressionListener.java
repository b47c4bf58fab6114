/*
 * Declares the controls of the data compression proxy: starting and stopping, timeout and proxy
 * settings, cancellation, error and result reporting, config requests, and the accessibility state
 * used by the prober.
 */
package app.cache.forwarding;

import app.prefs.ConnectionTypeInfo;
import app.prefs.ResultCallback;
import app.prefs.ServiceState2;
import app.prefs.Transform;

/**
 * DCP controller
 */
public interface DataCompressionListener {
    void start();

    void stop();

    void setTimeout(long position);

    void onError(ServiceState2 serviceState);

    void setProxy(String proxy);

    void cancel();

    void reportResult(boolean accessible, ResultCallback<String> errorCallback);

    boolean isEnabled();

    void requestConfig(Transform<Void, ServiceState2> fork);

    Boolean getTestResult();

    void addListener(ConnectionTypeInfo connectionInfo);

    void setAccessible(Boolean testRequested);

}
