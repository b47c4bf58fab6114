/*
 * Runs a fixed pool of ChannelServerWorker threads and hands Selectables to them. start() creates
 * and starts one worker per configured count before setting started. dispatch() enqueues each
 * Selectable on the worker named by its index and writes that index back, and it asks the
 * ProxySession to restart when no workers exist. stop() clears started first, stops each worker
 * with bounded retries, forces a restart if a worker survives, and finally clears workers so
 * start() can run again. setAcceptor must follow start(), since dispatch ignores everything while
 * not started.
 */
package net.rallaro.channel;

import app.cache.forwarding.ProxySession;
import app.cache.usage.NetworkUtil;
import app.blacklist.BlacklistManager;
import app.prefs.Diagnostics;
import app.prefs.PrefKey;
import app.logging.LoggerProvider;
import app.prefs.paths.AppPaths;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;

public class TcpServer implements ChannelContext {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(TcpServer.class.getSimpleName());
    /**
     * Thread dumps go under the user directory's logs folder with this prefix, followed by the
     * current millisecond time and .txt.
     */
    public static final String TRACE_DUMP_PREFIX = AppPaths.USER_DIR.getPath() + "/logs/tracedump-";
    public final ServerConfig config;
    public final String name;
    public ProxySession restarter;
    /**
     * volatile so that dispatch on other threads sees start and stop changes without taking the
     * lock.
     */
    public volatile boolean started = false;
    public ChannelServerWorker[] workers;
    public TcpAcceptor acceptor;

    public TcpServer(ServerConfig config) {
        this.config = config;
        this.name = "TcpServer on port " + config.port;
    }

    @Override
    public void dispatch(Selectable selectable) {
        int index;
        if (!this.started) {
            // Before start() or once stop() begins, selectables are dropped with no restart
            // request.
            return;
        }
        // An out-of-range index falls back to worker 0. workers is read once here outside the lock,
        // and a concurrent stop() can make it null.
        ChannelServerWorker[] current = this.workers;
        // With 4 workers, index 2 goes to worker 2 and index 7 falls back to worker 0.
        if (current != null && selectable.getWorkerIndex() < current.length) {
            index = selectable.getWorkerIndex();
        } else {
            index = 0;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("{} scheduling, workers={} workerIndex={}", selectable, Arrays.toString(this.workers), Integer.valueOf(index));
        }
        boolean scheduled = false;
        // workers is re-read under the lock on name; if it is null by then, scheduled stays false.
        synchronized (this.name) {
            if (this.workers != null) {
                this.workers[index].enqueue(selectable);
                // The chosen index is written back, so a selectable that fell back keeps 0 for
                // later dispatches.
                selectable.setWorkerIndex(index);
                scheduled = true;
                if (LOG.isInfoEnabled()) {
                    LOG.info(selectable + " was assigned to worker #: " + selectable.getWorkerIndex());
                }
            }
        }
        if (!scheduled) {
            LOG.error("Unable to schedule " + selectable + " restarting");
            // restarter is the ProxySession passed to start(). In developer mode a thread dump is
            // written before the restart request.
            if (this.restarter.getSession().isDeveloperMode()) {
                try {
                    Diagnostics.dumpThreads(TRACE_DUMP_PREFIX + System.currentTimeMillis() + ".txt");
                } catch (IOException e) {
                    LOG.error("Error writing thread dump");
                }
            }
            // The restart request carries the reason text; the selectable itself is neither
            // retried nor closed here.
            this.restarter.setHostName("ChannelServerWorker not responding");
        }
    }

    /**
     * Hands the listening socket to a worker, which opens it when registering it; the server must
     * be started first.
     */
    public void setAcceptor(TcpAcceptor acceptor) {
        this.acceptor = acceptor;
        dispatch(acceptor);
    }

    public void start(BlacklistManager auditor, ProxySession restarter, SocketManager socketManager) {
        if (this.started) {
            throw new IllegalStateException("Already started");
        } else if (this.workers != null) {
            throw new UnsupportedOperationException("Please shutdown connector!");
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("Starting " + this.name + " with " + this.config.workerCount + " workers");
            }
            this.restarter = restarter;
            this.workers = new ChannelServerWorker[this.config.workerCount];
            for (int i = 0; i < this.workers.length; i++) {
                // Worker i gets index i, matching the indices dispatch assigns.
                this.workers[i] = new ChannelServerWorker(i, auditor, restarter, socketManager);
            }
            for (ChannelServerWorker worker : this.workers) {
                worker.start();
            }
            if (LOG.isInfoEnabled()) {
                LOG.info(this.name + " started");
            }
            // started is set last, so dispatch reaches no worker before all workers have been
            // started.
            this.started = true;
        }
    }

    public void stop() {
        if (!this.started || this.workers == null) {
            LOG.error(this.name + " already been shutdown");
            return;
        }
        this.started = false;
        LOG.info("Starting shutdown " + this.name);
        for (ChannelServerWorker worker : this.workers) {
            // Each attempt sets the stop flag, interrupts the worker and waits up to 1000 ms, at
            // most 5 times. A stuck worker therefore delays shutdown by about 5 s before the
            // forced restart; an interrupted join just moves on to the next attempt.
            for (int i = 0; worker.isAlive() && i < 5; i++) {
                LOG.warn("Stopping worker {}", worker.getName());
                worker.stopped = true;
                worker.interrupt();
                try {
                    worker.join(1000);
                } catch (InterruptedException e) {
                }
            }
            if (worker.isAlive()) {
                LOG.error("Unable to stop {}, restarting", worker.getName());
                if (this.restarter != null) {
                    // The reason is stored in the session preferences before forceRestart is
                    // called.
                    this.restarter.getSession().setString(PrefKey.UNEXPECTED_SHUTDOWN_REASON, "ChannelServerWorker not responding");
                }
                NetworkUtil.forceRestart(-1);
            }
        }
        // Clearing workers lets a later start() pass its check.
        this.workers = null;
        LOG.warn(this.name + " was shutdown");
    }
}
