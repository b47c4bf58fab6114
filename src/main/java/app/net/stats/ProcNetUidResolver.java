/*
 * Finds which app owns a local TCP or UDP socket and turns that UID into a package name and a
 * display label. On SDK 29 and later the owner comes from
 * ConnectivityManager.getConnectionOwnerUid. Before that, it scans this process's /proc net tables
 * by local port, IPv4 first and then IPv6. Names are cached per UID in uidNameCache, and the last
 * port lookup per protocol is kept in cachedPorts, cachedUids and cachedNames. Connections queued
 * through setListener are resolved in batches on a worker thread started by start, which writes
 * the owner UID and names back into each ConnectionInfo.
 */
package app.net.stats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;

import com.velledex.proxyserver.stats.ProcFileHelper;

import app.prefs.Diagnostics;
import app.cache.error.WrappedException;
import app.cache.forwarding.ProxyService;
import app.cache.aggregate.DataUsageAggregator;
import app.cache.manager.ProxyControlBase;
import app.logging.LoggerProvider;
import net.rallaro.channel.ConnectionInfo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Reader for the kernel UID table. This uses /proc/pid/net/tcp (and udp, tcp6, udp6), or the
 * ConnectivityManager on API 29 and up, to find the UID owning a socket.
 * <p>
 * Queued connections are resolved on a separate thread.
 */
public class ProcNetUidResolver implements ProxyService, Runnable {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory
            .getLogger(ProcNetUidResolver.class.getSimpleName());

    /**
     * Set after errors reading the proc files.
     */
    public boolean readerDisabled;

    /**
     * Gates queuing in setListener and proc lookups in findUidFromProc; it is cleared together
     * with setting readerDisabled when the proc reader throws an Error.
     */
    public boolean enabled;

    public final ConnectivityManager connectivityManager;

    public final PackageManager packageManager;

    /**
     * Names for UIDs below 10000, which resolveUidNames consults instead of PackageManager.
     */
    public final Map<Integer, String> sharedUidNames;

    /**
     * Built once at class load from this process's pid; the tables are tried in the order tcp then
     * tcp6, or udp then udp6.
     */
    public static final String tcpPath =
            "/proc/" + android.os.Process.myPid() + "/net/tcp";

    public static final String tcp6Path =
            "/proc/" + android.os.Process.myPid() +
                    "/net/tcp6";

    public static final String udpPath =
            "/proc/" + android.os.Process.myPid() + "/net/udp";

    public static final String udp6Path =
            "/proc/" + android.os.Process.myPid() +
                    "/net/udp6";

    /**
     * Loop flag for run; start sets it, and stop or an interrupt of the worker clears it.
     */
    public boolean running;

    /**
     * Filled by setListener and emptied in one batch by run; it is guarded by its own monitor,
     * separate from lock.
     */
    public final List<ConnectionInfo> pendingRequests = new ArrayList<>();

    /**
     * Starts with no permits; each queued request and each stop releases one so a blocked worker
     * wakes.
     */
    public final Semaphore requestSignal = new Semaphore(0);

    /*
     * Held while queued connections are resolved.
     */
    public final Object lock = new Object();

    /**
     * Only numbers the worker thread names, so each started thread gets a distinct ProcReader-N
     * name.
     */
    public static final AtomicInteger threadCounter = new AtomicInteger();

    /*
     * Cache of the last names and uids
     */
    public int[] cachedUids = new int[]{-1, -1};

    /**
     * Index 0 is TCP and 1 is UDP, matching the slot index in findUidFromProc, and -1 marks an
     * empty slot. All three cache arrays are read and written under the cachedNames monitor.
     */
    public int[] cachedPorts = new int[]{-1, -1};

    public final String[][] cachedNames = new String[][]{null, null};

    /*
     * Cache of the (potentially) slow lookup of package info.
     */
    public Map<Integer, String[]> uidNameCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * readerDisabled and enabled come from the caller, so a resolver can begin with proc reading
     * already turned off.
     */
    public ProcNetUidResolver(Context context, PackageManager pm, Map<Integer, String> sharedUidNames, boolean readerDisabled, boolean enabled) {
        this.connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        this.packageManager = pm;
        this.sharedUidNames = sharedUidNames;
        this.readerDisabled = readerDisabled;
        this.enabled = enabled;
    }

    @Override
    public boolean isRunning() {
        // Reports the readerDisabled flag, which becomes true once findUidFromProc has hit an
        // Error.
        return readerDisabled;
    }

    @Override
    public void clearState() {
        if (enabled) {
            synchronized (lock) {
            }

        }
    }

    @Override
    public String[] buildProxyChain(int procUid, InetSocketAddress src, InetSocketAddress dst)
            throws WrappedException {
        int[] uids = new int[1];
        String[] procAndPkgNames = findUid(procUid, src, dst, uids);
        return procAndPkgNames;
    }

    @Override
    public void setMode(int uid) {
        // Drops the cached names for that UID, so the next resolveUidNames call asks
        // PackageManager again.
        uidNameCache.remove(uid);
    }

    @Override
    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public void setListener(ConnectionInfo event) {
        // Requests are dropped while disabled. The permit is released after the add, so a worker
        // woken by it will find the request already queued.
        if (enabled) {
            synchronized (pendingRequests) {
                pendingRequests.add(event);
            }
            requestSignal.release();
        }
    }

    @Override
    public boolean isSecure() {
        // SDK 29 is the point where findUid switches from the proc files to ConnectivityManager.
        return Build.VERSION.SDK_INT >= 29;
    }

    @Override
    public boolean isConnected() {
        return enabled;
    }

    /**
     * Given a UID, find the application names. May use a cache.
     */
    public final String[] resolveUidNames(int uid) throws WrappedException {
        // -1 is the not-found marker used by the lookups, so it must never reach this method.
        Diagnostics.assertTrue(uid != -1);

        // UIDs below 10000 skip PackageManager: a shared name fills both slots, otherwise the
        // SYSTEM constant is returned. None of these results go into uidNameCache.
        if (uid < 10000) {
            String[] names = new String[2];
            names[0] = sharedUidNames.get(uid);
            if (names[0] != null) {
                names[1] = sharedUidNames.get(uid);
                return names;
            }

            return ProxyControlBase.SYSTEM;
        }

        // A hit returns the stored array itself, so any caller writing into it would change later
        // results for that UID.
        String[] names = uidNameCache.get(uid);
        if (names != null) {
            return names;
        }

        try {
            names = new String[2];
            // When a UID maps to several packages, only the first one supplies the name and the
            // label; when getPackagesForUid returns null, getNameForUid supplies the name instead.
            String[] pkgs = packageManager.getPackagesForUid(uid);
            if (pkgs != null) {
                names[0] = pkgs[0];
                ApplicationInfo appInfo =
                        packageManager.getApplicationInfo(pkgs[0], PackageManager.GET_META_DATA);
                names[1] = appInfo.loadLabel(packageManager).toString();
            } else {
                names[0] = packageManager.getNameForUid(uid);

                ApplicationInfo appInfo =
                        packageManager.getApplicationInfo(names[0], PackageManager.GET_META_DATA);
                names[1] = appInfo.loadLabel(packageManager).toString();
            }
            // Only successful lookups are cached; a NameNotFoundException returns UNKNOWN, and the
            // next call for that UID asks PackageManager again.
            uidNameCache.put(uid, names);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.warn("NameNotFoundException for uid: " + uid);
            return ProxyControlBase.UNKNOWN;
        }

        return names;
    }

    /**
     * Writes the owner UID into uid[0] and returns the names, so uid needs at least one slot. The
     * first parameter goes to getConnectionOwnerUid as the protocol and is compared with
     * IPPROTO_TCP to choose the proc table.
     */
    public final String[] findUid(int protocol, InetSocketAddress src, InetSocketAddress dst, int[] uid)
            throws WrappedException {
        long now = System.currentTimeMillis();

        // Starts as UNKNOWN so the debug line in finally has names to print even when a lookup
        // throws.
        String[] names = ProxyControlBase.UNKNOWN;
        try {
            if (isSecure()) {
                try {
                    // Any exception from the platform call is folded into -1, which the check
                    // below then reports as a WrappedException.
                    uid[0] = connectivityManager.getConnectionOwnerUid(protocol, src, dst);
                } catch (Exception e) {
                    uid[0] = -1;
                }

                if (uid[0] == -1) {
                    throw new WrappedException("Unable to find socket source");
                }

                names = resolveUidNames(uid[0]);
            } else {
                // On the proc path only the source port is used; the destination plays no part.
                names = findUidFromProc(src.getPort(), protocol == OsConstants.IPPROTO_TCP, uid);
            }
            return names;
        } finally {
            // Runs on success and on failure alike, logging the elapsed time when debug logging is
            // on.
            if (LOG.isDebugEnabled()) {
                // 6 is TCP and 17 is UDP
                String pn = protocol == 6 ? "TCP" :
                        (protocol == 17 ? "UDP" : String.valueOf(protocol));
                LOG.debug("findUid: {}ms {} src={} dst={} uid={} names={}", System.currentTimeMillis() - now,
                        pn, src, dst, uid, Arrays.toString(names));
            }
        }
    }

    /*
     * Finds the UID of a TCP or UDP socket with the given local port by reading the proc files.
     */
    public final String[] findUidFromProc(int port, boolean tcp, int[] uids) throws WrappedException {
        String[] names = null;
        int uid = -1;

        // Selects the cache slot: 0 for TCP, 1 for UDP.
        int protocol = tcp ? 0 : 1;

        synchronized (cachedNames) {
            // A hit needs the same port and non-null names in that slot. A miss clears the slot
            // before the slow read, so a failed lookup leaves it empty. For example, a TCP lookup
            // for port 443 followed by one for port 5000 empties slot 0, and only a successful
            // 5000 lookup refills it.
            if (cachedPorts[protocol] == port && cachedNames[protocol] != null) {
                uids[0] = cachedUids[protocol];
                return cachedNames[protocol];
            } else {
                cachedUids[protocol] = -1;
                cachedPorts[protocol] = -1;
                cachedNames[protocol] = null;
            }
        }

        // Checked after the cache, so a port cached before the reader was turned off is still
        // answered from the cache.
        if (!enabled || readerDisabled) {
            throw new WrappedException("No uid for " + port);
        }
        try {
            /*
             * This is indexed by source port and provides the numeric UID ( or -1 ).
             */
            if (tcp) {
                // Each read gives the UID for the port or -1; the IPv6 table is read only when the
                // IPv4 table has no match.
                uid = ProcFileHelper.readFile(tcpPath, port, 10, 71);
                if (uid == -1) {
                    uid = ProcFileHelper.readFile(tcp6Path, port, 34, 119);
                }
            } else {
                // Search UDP
                uid = ProcFileHelper.readFile(udpPath, port, 11, 72);
                if (uid == -1) {
                    uid = ProcFileHelper.readFile(udp6Path, port, 35, 120);
                }
            }
        } catch (Error e) {
            // After an Error, this instance stops reading the proc files and turns off browser
            // domain use in DataUsageAggregator. No method here resets readerDisabled. uid stays
            // -1, so this call still throws below.
            LOG.error("Error initializing stat source reader, will turn off." + e);
            readerDisabled = true;
            enabled = false;
            // disable the use of browser derived domain when the reader is turned off
            DataUsageAggregator.useBrowserDomain = false;
        }

        // If neither lookup was successful we're out of luck
        if (uid == -1) {
            throw new WrappedException("No uid for " + port);
        }

        uids[0] = uid;

        // The slot is filled only after resolveUidNames returns, so a throw there leaves the cache
        // empty.
        names = resolveUidNames(uids[0]);

        // All three slot fields are written together under the same monitor as the read, so a
        // reader never pairs one lookup's port with another lookup's names.
        synchronized (cachedNames) {
            cachedUids[protocol] = uids[0];
            cachedPorts[protocol] = port;
            cachedNames[protocol] = names;
        }
        return names;
    }

    @Override
    public void run() {
        // Each pass either takes the whole queue as one batch or blocks on the semaphore. The
        // queue monitor is held only for the copy, so setListener is not blocked while lookups
        // run.
        while (running) {
            ConnectionInfo[] list = null;
            synchronized (pendingRequests) {
                if (pendingRequests.size() > 0) {
                    list = new ConnectionInfo[pendingRequests.size()];
                    pendingRequests.toArray(list);
                    pendingRequests.clear();
                }
            }
            if (list != null) {
                synchronized (lock) {
                    for (ConnectionInfo event : list) {
                        int[] uid = new int[]{-1};
                        String[] names = null;
                        try {
                            names = findUid(event.getLocalPort(), event.getLocalAddress2(),
                                    event.getRemoteAddress(), uid);
                        } catch (WrappedException e) {
                            // A failed lookup still updates the event, with UID -1 and the UNKNOWN
                            // names.
                            names = ProxyControlBase.UNKNOWN;
                        }
                        // Results are written straight into the shared ConnectionInfo objects: the
                        // UID into type, the package name into remoteHost and the label into
                        // remoteName.
                        event.type = uid[0];
                        event.remoteHost = names[0];
                        event.remoteName = names[1];
                    }
                }
            } else {
                try {
                    // drainPermits after acquire turns several releases into one wake-up; the loop
                    // then rereads the queue, so requests added in the meantime are still handled
                    // on the next pass.
                    requestSignal.acquire();
                    requestSignal.drainPermits();
                } catch (InterruptedException e) {
                    // An interrupt ends the loop, and any requests still queued are left
                    // unresolved.
                    running = false;
                }
            }
        }
    }

    @Override
    public void start() {
        // Guarded by running, so repeated calls do not start a second worker while one is marked
        // running.
        if (!running) {
            running = true;
            (new Thread(this, "ProcReader-" + threadCounter.getAndIncrement()))
                    .start();
        }
    }

    @Override
    public void stop() {
        // The release wakes a worker blocked in acquire so it sees running as false and leaves the
        // loop.
        running = false;
        requestSignal.release();
    }
}
