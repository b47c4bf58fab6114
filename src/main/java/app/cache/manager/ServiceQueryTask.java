/*
 * Runs one mDNS service query as a task, using the discovery service and arguments captured at
 * construction. run creates registries, asks DnsServiceDiscovery to query them and report through
 * the callback, and hands the registries back to closeRegistries in every case. When creation or
 * the query throws WrappedException or SocketException, the callback receives null instead of
 * results.
 */
package app.cache.manager;

import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.jmdns.JmDNS;

import app.cache.error.WrappedException;
import app.prefs.ResultCallback;

public final class ServiceQueryTask implements Runnable
{
    public final DnsServiceDiscovery service;
    public final String[] serviceTypes;
    public final String domain;
    public final String type;
    public final String name;
    public final ResultCallback callback;

    public ServiceQueryTask(DnsServiceDiscovery service, String[] serviceTypes, String domain, String type, String name, ResultCallback callback) {
        this.service = service;
        this.serviceTypes = serviceTypes;
        this.domain = domain;
        this.type = type;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DnsServiceDiscovery service = this.service;
        String[] serviceTypes = this.serviceTypes;
        String domain = this.domain;
        String type = this.type;
        String name = this.name;
        ResultCallback callback = this.callback;
        // Fails fast with a NullPointerException before any registry is created.
        Objects.requireNonNull(service);
        List<JmDNS> registries = null;
        try {
            registries = service.createRegistries();
            service.queryServiceInfo(registries, serviceTypes, domain, type, name, callback);
        } catch(WrappedException | SocketException e) {
            if(DnsServiceDiscovery.logger.isDebugEnabled()) {
                DnsServiceDiscovery.logger.debug("mDNS: no local interface, unable to query for services: {}, ", Arrays.toString(serviceTypes));
            }
            // A null result signals that no query could be made, so the callback still gets an
            // answer.
            callback.callback(null);
        } finally {
            // If createRegistries threw, registries is still null here and null is what
            // closeRegistries receives.
            service.closeRegistries(registries);
        }
    }
}
