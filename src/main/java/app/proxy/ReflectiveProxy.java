/*
 * Changes the HTTP proxy on the LinkProperties object returned by
 * ConnectivityManager.getActiveLinkProperties. It uses reflection for that method, for
 * setHttpProxy and for the android.net.ProxyProperties constructor. enableProxy and disableProxy
 * both go through setReflectiveProxy, and disableProxy passes a null host. getProxyStatus reads
 * the same link properties back through getHttpProxy and reports the proxy object's toString.
 */
package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

public class ReflectiveProxy extends ProxyMethod {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ReflectiveProxy.class.getSimpleName());

    /**
     * Disable proxy
     */
    @Override
    public ProxyResult disableProxy(Context context) {
        LOG.warn("disableProxy");
        return setReflectiveProxy(context, null, 0, null);
    }

    /**
     * Enable proxy
     */
    @Override
    public ProxyResult enableProxy(Context context, String host, int port, String exclude) {
        LOG.debug("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
        return setReflectiveProxy(context, host, port, "");
    }

    /**
     * @return current proxy status
     */
    @Override
    public ProxyResult getProxyStatus(Context context) {
        ProxyResult result = new ProxyResult();
        ConnectivityManager manager;
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method m1 = manager.getClass().getMethod("getActiveLinkProperties");
            Object linkProps = (Object) m1.invoke(manager);
            Method m2 = linkProps.getClass().getMethod("getHttpProxy");
            Object proxy = (Object) m2.invoke(linkProps);
            // A null proxy counts as success with "Proxy not set". A null manager or null link
            // properties throws NullPointerException inside the try and leaves success false.
            if(proxy == null) {
                result.success = true;
                result.message = "Proxy not set";
            }
            else
                result.succeed(proxy.toString());
        }
        catch(Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }

    /**
     * Enable/Disable proxy
     *
     * @return ProxyResult
     */
    public final ProxyResult setReflectiveProxy(Context context, String host, int port, String exclude) {
        ProxyResult result = new ProxyResult();
        Method getActiveLink;
        try {
            getActiveLink = ConnectivityManager.class.getMethod("getActiveLinkProperties");
        }
        catch(NoSuchMethodException e) {
            result.message = e.getMessage();
            getActiveLink = null;
        }
        catch(Exception e) {
            result.message = "setHttpProxy failure";
            getActiveLink = null;
        }

        try {
            Object linkProps = null;
            ConnectivityManager manager;
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null && getActiveLink != null) {
                linkProps = getActiveLink.invoke(manager); // can throw SecurityException
            }
            if (linkProps == null) {
                result.message = "No active link";
            } else {
                Class<?> pClass = Class.forName("android.net.ProxyProperties");
                Method setHttpProxy = (Method) linkProps.getClass().getMethod("setHttpProxy", pClass);
                Object[] params = new Object[3];
                // A null host clears the proxy. In that case null is passed wrapped in a
                // one-element array, because a bare null would be taken as the whole argument
                // array rather than as one null argument.
                if (host != null) {
                    params[0] = host;//address
                    // The boxed Integer port is unboxed into the constructor's primitive int
                    // parameter, which is matched by Integer.TYPE below.
                    params[1] = port;//port
                    params[2] = exclude;//exclusions
                    // public ProxyProperties(String host, int port, String exclList)
                    Class[] types = new Class[3];
                    types[0] = String.class;
                    types[1] = Integer.TYPE;
                    types[2] = String.class;
                    Constructor proxyProp = pClass.getConstructor(types);
                    setHttpProxy.invoke(linkProps, proxyProp.newInstance(params));
                } else
                    setHttpProxy.invoke(linkProps, new Object[]{null});
                // The result of this call is discarded. If there is no active network info it
                // throws NullPointerException, and success stays false even though setHttpProxy
                // has already run.
                manager.getActiveNetworkInfo().getType();
                result.success = true;
            }
        }
        catch(SecurityException e) {
            result.message = e.getMessage();
        }
        catch(Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }

}
