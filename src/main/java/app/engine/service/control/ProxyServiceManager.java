package app.engine.service.control;

import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops the proxy service (the manager service whose start command runs the proxy
 * heartbeat).
 */
public class ProxyServiceManager {

    public final Context context;
    public final Class<?> proxyServiceClass;

    public ProxyServiceManager(Context context, Class<?> proxyServiceClass) {
        this.context = context;
        this.proxyServiceClass = proxyServiceClass;
    }

    public void startHeartbeat() {
        context.startService(new Intent(context, proxyServiceClass));
    }

    public void stopHeartbeat() {
        context.stopService(new Intent(context, proxyServiceClass));
    }
}
