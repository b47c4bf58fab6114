/*
 * Finds services over mDNS. createRegistries collects the routable addresses of the interfaces for
 * the current connection type and opens one JmDNS registry for each address. queryServiceInfo
 * searches those registries for named services and passes one TXT property to a callback.
 * closeRegistries releases them. Callers are expected to create, then query, then close, and they
 * hold the registry list between those steps.
 */
package app.cache.manager;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;

import app.alerts.NetworkUtils;
import app.cache.ConnectionDetailsManager;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.prefs.Diagnostics;
import app.prefs.ResultCallback;
import net.jalvovia.util.InetUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.MoboJmDNS;
import javax.jmdns.ServiceInfo;

import org.slf4j.Logger;

/**
 * Looks up services via mDNS on the addresses of the current network's interfaces.
 */
public class DnsServiceDiscovery implements ServiceDiscovery {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(DnsServiceDiscovery.class.getSimpleName());

    public final Context context;
    public final app.cache.ConnectionDetailsManager connectionState;

    public DnsServiceDiscovery(Context context, app.cache.ConnectionDetailsManager connectionState) {

        this.context = context;
        this.connectionState = connectionState;
    }

    /**
     * A null list does nothing. An IOException from one registry is ignored so that the remaining
     * registries are still closed.
     */
    public final void closeRegistries(List<JmDNS> registries) {

        if (registries == null) {
            return;
        }

        for (JmDNS registry : registries) {
            try {
                registry.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Throws WrappedException when no routable address is found or no registry could be opened. A
     * failure to list interfaces is treated as an empty list, which leads to the "No valid
     * interface address" error.
     */
    public final List<JmDNS> createRegistries() throws WrappedException, SocketException {

        // need one registry per interface
        final Set<InetAddress> ifaceAddrs = new HashSet<InetAddress>();
        final ConnectionType connectionType = connectionState.connectionType;
        List<NetworkInterface> ifaces;
        try {
            ifaces = NetworkUtils.getNetworkInterfaces(context, NetworkUtils.toNetworkType(connectionType));
        } catch (WrappedException e) {
            ifaces = Collections.emptyList();
        }
        for (final NetworkInterface iface : ifaces) {

            final Enumeration<InetAddress> addrs = iface.getInetAddresses();
            while (addrs.hasMoreElements()) {
                final InetAddress addr = addrs.nextElement();

                if (InetUtils.isRoutable(addr, null, null)) {
                    ifaceAddrs.add(addr);
                }
            }
        }

        if (ifaceAddrs.isEmpty()) {
            throw new WrappedException("No valid interface address");
        }

        logger.warn("mDNS: ifaceAddrs: {}", ifaceAddrs);

        final List<JmDNS> registries = new LinkedList<JmDNS>();
        for (final InetAddress addr : ifaceAddrs) {

            // A failed address is only logged, and the list keeps the registries that did open.
            // For example, two addresses with one failure return a single registry.
            try {
                registries.add(MoboJmDNS.create(addr));
            } catch (final IOException ex) {
                logger.warn("mDNS: error creating registry for {}/{}", addr, ex);
            }
        }

        logger.warn("mDNS: registries: {}", registries);

        if (registries.isEmpty()) {
            throw new WrappedException("Unable to create registries");
        }

        return registries;
    }

    /*
     * Queries the mDNS registries for the given service names and passes
     * the value of the TXT property "key" of the first match to the callback.
     */
    public final void queryServiceInfo(List<JmDNS> registries, String[] srvNames, String srvType, String srvDomain,
                                       String key, ResultCallback<String> callback) {

        ServiceInfo info = null;
        // The callback must be non-null because it is always invoked at the end.
        Diagnostics.assertTrue(callback != null);


        // The labeled break leaves both loops at the first service whose TXT record has the key.
        // Otherwise every name is tried on every registry. When nothing matches, info either is
        // null or lacks the key, so the callback receives null. This includes an empty registry
        // list.
        search:
        for (final JmDNS dns : registries) {
            logger.warn("mDNS: querying registry {}", dns);

            for (String srvName : srvNames) {
                logger.warn("mDNS: querying for {}", srvName);

                try {

                    // Type and domain are joined with no separator added, and 1000L is the lookup
                    // timeout passed to MoboJmDNS.
                    info = MoboJmDNS.getServiceInfo(dns, srvType + srvDomain, srvName, 1000L, false);
                    logger.warn("mDNS: getServiceInfo: returned {}", info);
                    if (info != null && info.getPropertyString(key) != null)
                        break search;

                } catch (WrappedException e) {
                    // A WrappedException only fails an assertion. The search then moves on to the
                    // next name.
                    Diagnostics.assertWithMessage(false, "registry must be created using MoboJmDNS");
                }
            }
        }

        callback.callback(info == null ? null : info.getPropertyString(key));
    }
}
