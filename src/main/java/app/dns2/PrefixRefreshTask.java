/*
 * Scheduled by Dns64Listener from a record TTL; it starts DNS64 discovery again for the same host.
 */
package app.dns2;

/** Re-runs DNS64 prefix discovery. */
public class PrefixRefreshTask implements Runnable {
    public final Dns64Handler owner;
    public final DnsHost host;

    public PrefixRefreshTask(Dns64Handler owner, DnsHost host) {

        this.owner = owner;
        this.host = host;
    }

    @Override
    public void run() {
        owner.startDiscovery(host);
    }
}
