/*
 * Passed to the DNS provider's queryDns by the response handler. It holds that handler's
 * one-element ID array and reads rid[0] only when called, so it sees any change made to the slot
 * in the meantime.
 */
package app.dns2;

import app.net.api.HttpConnection;
import app.net.dns.heartbeat.PendingQueries;
import app.prefs.ResultCallback;

public class RequestCallback implements ResultCallback {
    public final DnsManager manager;
    public final int[] rid;

    public RequestCallback(DnsManager r, int[] rid) {

        this.manager = r;
        this.rid = rid;
    }

    @Override
    public void callback(Object result) {
        final HttpConnection.Token token = (HttpConnection.Token) result;

        manager.routeTable.lookup(rid[0]);
        manager.network.addHeader(null, null);
    }
}
