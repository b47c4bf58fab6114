package javax.jmdns;

import java.io.IOException;
import java.net.InetAddress;

import app.cache.error.WrappedException;

/**
 * The app's entry points to jmdns: a registry bound to one interface address, and a service
 * lookup that reports a missing registry as a WrappedException.
 */
public final class MoboJmDNS {

    private MoboJmDNS() {
    }

    public static JmDNS create(InetAddress address) throws IOException {
        // The registry listens only on the given interface address.
        return JmDNS.create(address);
    }

    /** The service's info, waiting at most {@code timeout} ms; null when it does not answer. */
    public static ServiceInfo getServiceInfo(JmDNS dns, String type, String name, long timeout, boolean persistent)
            throws WrappedException {
        if (dns == null) {
            // A missing registry becomes a WrappedException instead of a NullPointerException.
            throw new WrappedException("No mDNS registry");
        }
        // jmdns takes persistent before timeout, the reverse of this method's order.
        return dns.getServiceInfo(type, name, persistent, timeout);
    }
}
