/*
 * Sets a device-wide proxy by building an android.net.ProxyInfo through its (String, int, String)
 * constructor and passing it to ConnectivityManager.setGlobalProxy, with both steps done by
 * reflection. The static applyGlobalProxy does that work and turns the reflection failures it
 * expects into a ProxyException with a message naming the failed step. enableProxy and
 * disableProxy call it and record any exception in a ProxyResult instead of throwing. enableProxy
 * first compares the request with the JVM properties http.proxyHost and http.proxyPort and skips
 * the call when both match. getProxyStatus only reads those properties.
 */
package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

public class GlobalProxy extends ProxyMethod {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(GlobalProxy.class.getName());

    /**
     * Set the global proxy through ConnectivityManager.setGlobalProxy, called by reflection.
     *
     * @param context     The context to use
     * @param host        The proxy host
     * @param port        The proxy port
     * @param exclusionList The hosts that bypass the proxy
     * @throws ProxyException If anything didn't go to plan during the process
     */
    public static void applyGlobalProxy(Context context, String host, int port, String exclusionList) throws ProxyException {
        final Class<?> connectivityManagerClass;

        try {
            connectivityManagerClass = Class.forName("android.net.ConnectivityManager");
        }
        catch (final ClassNotFoundException e) {
            throw new ProxyException("Connectivity Manager not present.");
        }
        final Class<?> proxyInfoClass;
        final int buildVersion = Build.VERSION.SDK_INT;

        LOG.debug("Build version (" + buildVersion + ") is > KITKAT using 'android.net.ProxyInfo'");
        // A ClassNotFoundException, RuntimeException or Error raised while loading ProxyInfo is
        // converted here, but none of these three cases chains the original throwable, so only the
        // fixed message reaches the caller.
        try
        {
            proxyInfoClass = Class.forName("android.net.ProxyInfo");
        }
        catch (final ClassNotFoundException e) {
            throw new ProxyException("Proxy Properties not present.");
        }
        catch (final RuntimeException e) {
            throw new ProxyException("Proxy Properties not available.");
        }
        catch (final Error e) {
            throw new ProxyException("Failed to access Proxy Properties.");
        }

        final Constructor<?> proxyPropertiesConstructor;
        try {
            // getConstructor only finds a public constructor whose parameters are exactly String,
            // primitive int and String; any other shape ends the method here.
            proxyPropertiesConstructor = proxyInfoClass.getConstructor(new Class<?>[] {String.class, int.class, String.class});
        }
        catch (final NoSuchMethodException e) {
            throw new ProxyException("Unexpected Proxy Properties type encountered.");
        }
        proxyPropertiesConstructor.setAccessible (true);
        final Object proxyInfo;
        try {
            proxyInfo = proxyPropertiesConstructor.newInstance(host, port, exclusionList);
        }
        catch (final InstantiationException e) {
            throw new ProxyException("Unable to create Proxy Properties.", e);
        }
        catch (final IllegalAccessException e) {
            throw new ProxyException("Unable to access Proxy Properties.", e);
        }
        catch (final IllegalArgumentException e) {
            throw new ProxyException("Unexpected Proxy Properties initialization.", e);
        }
        catch (final InvocationTargetException e) {
            final Throwable cause = e.getTargetException();
            if (cause != null) {
                throw new ProxyException("Unable to create Proxy Properties: " + cause.getMessage(), cause);
            }
            else {
                throw new ProxyException("Unable to create Proxy Properties.", e);
            }
        }
        // If getSystemService returns null, invoking the instance method below with a null
        // receiver throws NullPointerException, which none of the catches there handle; the
        // callers' catch of Exception records it instead.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method setGlobalProxy = null;
        try {
            // Matches only a method declared on ConnectivityManager itself that takes exactly one
            // ProxyInfo. It is not made accessible, so a non-public match fails at invoke with
            // IllegalAccessException.
            setGlobalProxy = connectivityManagerClass.getDeclaredMethod("setGlobalProxy", new Class<?>[] {proxyInfoClass});
        }
        catch (final NoSuchMethodException e) {
            throw new ProxyException("Unexpected Proxy Properties method encountered.");
        }
        try {
            setGlobalProxy.invoke(manager, new Object[] {proxyInfo});
        }
        catch (final IllegalAccessException e) {
            throw new ProxyException("Unable to access Proxy Properties setting.", e);
        }
        catch (final IllegalArgumentException e2) {
            throw new ProxyException("Unexpected Proxy Properties setting.", e2);
        }
        catch (final InvocationTargetException e3) {
            final Throwable cause2 = e3.getTargetException();
            if (cause2 != null) {
                throw new ProxyException("Unable to set Proxy Properties setting: " + cause2.getMessage(), cause2);
            }
            throw new ProxyException("Unable to set Proxy Properties setting.", e3);
        }
    }

    /**
     * Disable proxy
     */
    @Override
    public ProxyResult disableProxy(Context context) {
        LOG.warn("disableProxy");
        ProxyResult result = new ProxyResult();
        try {
            // Disabling passes an empty host, port 0 and an empty exclusion list; success is set
            // only if that call returns without throwing.
            applyGlobalProxy(context, "", 0, "");
            result.success = true;
        }
        catch (ProxyException ignore) {
            LOG.error("Can't unset proxy: " + ignore.getMessage());
            result.message = ignore.getMessage();
        }
        catch (Exception e) {
            LOG.error("Can't unset proxy", e);
            result.message = e.getMessage();
            if (result.message == null && e.getCause() != null) {
                result.message =  e.getCause().getMessage();
            }
        }
        return result;
    }

    /**
     * Enable proxy
     */
    @Override
    public ProxyResult enableProxy(Context context, String host, int port, String exclude) {
        ProxyResult result = new ProxyResult();
        try
        {
            String prevHost = System.getProperty("http.proxyHost");
            String prevPort = System.getProperty("http.proxyPort");

            if (host.equals(prevHost) && Integer.toString(port).equals(prevPort)) {
                if (LOG.isDebugEnabled())
                    LOG.debug("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
                result.success = true;
                result.message = "Proxy already set: ";
            }
            else {
                LOG.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
                try {
                    applyGlobalProxy(context, host, port, exclude);
                    result.succeed(String.format("Global proxy set: %s:%d,%s", host, port, exclude));
                }
                catch (ProxyException ignore) {
                    LOG.error("Can't unset proxy: " + ignore.getMessage());
                    result.message = ignore.getMessage();
                }
            }
        }
        catch(Exception e) {
            LOG.error("Can't set proxy", e);
            result.message = e.getMessage();
            if (result.message == null && e.getCause() != null) {
                result.message =  e.getCause().getMessage();
            }
        }
        return result;
    }

    /**
     * Current proxy status
     */
    @Override
    public ProxyResult getProxyStatus(Context context) {
        ProxyResult result = new ProxyResult();
        try {
            // A missing property formats as "null", so with none set the message is "null:null,
            // null" and success is still true.
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            String exclusions = System.getProperty("http.nonProxyHosts");
            result.succeed(String.format("%s:%s,  %s", host,port,exclusions));
        }
        catch(Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }
}
