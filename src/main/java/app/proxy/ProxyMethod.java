package app.proxy;

import android.content.Context;

/**
 * Abstract class defining an interface for the proxy.
 */
public abstract class ProxyMethod {

    /**
     * Enable proxy
     *
     * @return ProxyResult
     */
    public abstract ProxyResult enableProxy(Context context, String host, int port, String exclude);

    /**
     * Disable proxy
     *
     * @return ProxyResult
     */
    public abstract ProxyResult disableProxy(Context context);

    /**
     * Get current proxy status
     *
     * @return ProxyResult.success == true, if the proxy status could be obtained.
     */
    public abstract ProxyResult getProxyStatus(Context context);
}
