/*
 * Answers DNS lookups for the VPN: it supplies a protecting socket binder, the device's current
 * nameservers, an IPv6 preference taken from the DoH holder, and plain system resolution of host
 * names.
 */
package app.di.component;

import android.content.Context;

import app.alerts.NetworkUtils;
import app.cache.error.WrappedException;
import app.dns2.DohServiceHolder;
import net.rallaro.channel.ProtectingSocketBinder;

import java.io.IOException;
import java.net.InetAddress;

import net.jalvovia.util.DnsResolver;

import org.xbill.DNS.SocketBinder;

public class VpnDnsResolver implements DnsResolver {
    public final Context context;
    public VpnDnsResolver(final VpnModule module, final Context context) {
        this.context = context;
    }

    @Override
    public SocketBinder getSocketBinder() { return new ProtectingSocketBinder(); }

    @Override
    public String[] getNameservers() {
        // The nameserver list is read again on each call, so network changes show up in the next
        // lookup.
        return NetworkUtils.getDnsServers(context).toArray(new String[0]);
    }

    @Override
    public boolean preferIpv6(final boolean hasWifi) {
        try {
            // If the DoH holder throws WrappedException, IPv6 is not preferred and lookups fall
            // back to IPv4.
            return DohServiceHolder.getInstance().hasAddressFamily(hasWifi);
        } catch (WrappedException ex) {
            return false;
        }
    }

    @Override
    public InetAddress[] resolveAll(final String hostname) throws IOException {
        return InetAddress.getAllByName(hostname);
    }
}
