/*
 * Carries every argument of DnsProbe.probeWithRetry so the scheduler can rerun a failed probe
 * later. run calls probeWithRetry again, which either succeeds or schedules a new task of this
 * kind, and only a success reaches the callback.
 */
package app.dns;

import app.prefs.ResultCallback;

import java.util.Set;

import org.xbill.DNS.SocketBinder;

public final class ProbeRetryTask implements Runnable {

    public final String domain;

    public final Set<String> servers;

    public final Set<String> queryNames;

    public final boolean requireMarker;

    public final SocketBinder binder;

    public final ResultCallback<Void> callback;

    public final long retryDelayMs;

    public final long deadlineMs;

    public ProbeRetryTask(String domain,
                           Set<String> servers,
                           Set<String> queryNames,
                           boolean requireMarker,
                           SocketBinder binder,
                           ResultCallback<Void> callback,
                           long retryDelayMs,
                           long deadlineMs) {
        this.domain = domain;
        // The sets are stored by reference, so later retries see any changes the caller makes to
        // them.
        this.servers = servers;
        this.queryNames = queryNames;
        this.requireMarker = requireMarker;
        this.binder = binder;
        this.callback = callback;
        this.retryDelayMs = retryDelayMs;
        this.deadlineMs = deadlineMs;
    }

    @Override
    public final void run() {
        if (DnsProbe.probeWithRetry(
                domain,
                servers,
                queryNames,
                requireMarker,
                binder,
                callback,
                retryDelayMs,
                deadlineMs)) {
            // Called with null because the callback carries no value; when this probe fails,
            // probeWithRetry has already scheduled the next attempt or the deadline has passed,
            // and nothing is reported.
            callback.callback(null);
        }
    }
}
