/*
 * Runs one selector loop on its own thread and dispatches ready NIO keys to the channel objects
 * attached to them. Other threads hand channels in through enqueue, which wakes the selector. Each
 * selectOnce pass registers those queued channels, selects, recovers from a spinning selector,
 * handles the selected keys and the registry's keys through handleKey, and then sweeps every
 * registered key for timeouts and dead channels. On a connect event handleKey applies the access
 * policy and, when enabled, the request-level domain blacklist; it parks a channel in
 * pendingDomainChecks until completeDomainCheck resumes or cancels it. The lock object serialises
 * opening, replacing and closing the selector against wakeup calls from other threads.
 */
package net.rallaro.channel;

import com.velledex.common.config.MoboConfigInstance;

import app.prefs.SpinDetector;
import app.cache.forwarding.ProxySession;
import app.blacklist.BlacklistManager;
import app.cache.forwarding.ClientConnection;
import app.logging.LoggerProvider;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

public class ChannelServerWorker extends Thread {

    /**
     * Assigned only when run starts, so handleKey and selectOnce need the thread to be running
     * before they log.
     */
    public Logger logger = null;

    public ChannelKeyRegistry keyRegistry;

    public Object lock = new Object();

    /**
     * Milliseconds for the next select. It is reset to 30000 on every pass and may then be lowered
     * by the timeout sweep in selectOnce.
     */
    public long selectTimeout;

    /**
     * Maps each check id handed to the access policy to the channel parked while its domain is
     * checked. An entry lives from the park in handleKey until completeDomainCheck removes it.
     */
    public final Map<Integer, Selectable> pendingDomainChecks = new ConcurrentHashMap<Integer, Selectable>();

    public final BlacklistManager blacklist;

    public final boolean requestLevelBlacklist;

    public final ProxySession accessPolicy;

    public Selector selector;

    /**
     * Set once reopening the selector has failed; from then on spin recovery is skipped on every
     * pass.
     */
    public boolean selectorFailed = false;

    public boolean stopped = false;

    /**
     * Counts consecutive passes that the spin detector flagged; any pass it does not flag resets
     * the count to zero.
     */
    public int spinCount = 0;

    /**
     * Filled by enqueue from any thread and drained only at the start of selectOnce, where each
     * channel registers with the current selector.
     */
    public final Queue<Selectable> pendingChannels = new ConcurrentLinkedQueue<Selectable>();

    public final SocketManager channelCloser;

    public ChannelServerWorker(int workerId, BlacklistManager blacklist, ProxySession accessPolicy, SocketManager channelCloser) {
        super("ChannelServerWorker-" + workerId);

        this.blacklist = blacklist;
        this.accessPolicy = accessPolicy;
        // Read once here, so a later change to the configuration does not affect this worker.
        this.requestLevelBlacklist = MoboConfigInstance.get().getGlobal().getBlacklistConfig().isEnableRequestLevelBlacklist();
        this.channelCloser = channelCloser;
    }

    
    /**
     * The channel is queued before the wakeup, so a select that returns early finds it on the next
     * pass. If run has not yet opened the selector, the wakeup is skipped and the channel waits in
     * the queue for the first pass. Always returns true.
     */
    public boolean enqueue(Selectable sc) {
        pendingChannels.add(sc);
        synchronized (lock) {
            if (selector != null)
                selector.wakeup();
        }
        return true;
    }


    /**
     * Invalid keys are only logged, and a key with no attached channel has its raw channel closed
     * and is cancelled. On a connect event the channel may be blocked, parked or passed on before
     * processKey runs. After processKey, channels that ask to close are closed and collected in
     * timedOut for later recycling.
     */
    public final void handleKey(SelectionKey key, ArrayList<Selectable> timedOut) {

        Selectable channel = (Selectable) key.attachment();
        if (!key.isValid()) {
            logger.warn("Invalid key {}", key);
            return;
        } else if (channel == null) {
            logger.debug("Orphaned key: channel {}", key.channel());
            channelCloser.close(key.channel());
            key.cancel();
            return;
        }

        if (key.isConnectable()) {
            if (channel instanceof ClientConnection) {
                ClientConnection conn = (ClientConnection) channel;

                // A connection that the access policy rejects is cancelled and never reaches
                // processKey.
                if (!accessPolicy.matchesRule(conn.type, conn.getConnectionKey())) {
                    logger.debug("app/host blocked: {} {}", conn.type, conn.getConnectionKey());
                    conn.cancel();
                    return;
                } else {
                    logger.debug("app/host allowed: {} {}", conn.type, conn.getConnectionKey());
                }
            }

            /*
             * if we're doing request level domain blacklisting then give the
             * channel a chance to pause the handling here.
             */
            boolean isBlacklistCandidate = blacklist != null && blacklist.isEnabled() && requestLevelBlacklist
                    && (channel instanceof ClientConnection);

            if (isBlacklistCandidate && (channel instanceof ClientConnection)) {

                ClientConnection conn = (ClientConnection) channel;

                // A channel already parked for a domain check is left alone until
                // completeDomainCheck acts on it.
                if (pendingDomainChecks.containsValue(channel))
                    return;

                /*
                 * Cancel the channel if its domain has been blocked.
                 */
                if (!conn.cancelled && blacklist.isDomainBlocked(conn.getConnectionKey())) {
                    logger.warn(new StringBuilder("User blocked domain=").append(conn.getConnectionKey()).toString());
                    conn.cancel();
                    return;
                }
                    
                // handlerFlag is set after the first blacklist lookup, so each connection is
                // looked up at most once. A temporarily allowed domain instead clears readEnabled,
                // which also keeps the lookup from running again.
                if (!conn.handlerFlag) {

                    boolean blocked = false;

                    /*
                     * have we seen this domain before? If not, check it against
                     * the blacklist.
                     */
                    if (conn.readEnabled && blacklist.isEnabled() && conn.getConnectionKey() != null) {
                        String domain = conn.getConnectionKey();

                        if (domain != null) {
                            if (blacklist.temporaryAllowed.contains(BlacklistManager.normalizeDomain(domain))) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("isBlacklistCandidate: domain already checked: " + domain);
                                }

                                conn.readEnabled = false;
                            } else {
                                if (blacklist.isBlocked(domain, false)) {
                                    logger.debug("isBlacklistCandidate: domain is blacklisted: " + domain);
                                    blocked = true;
                                }
                                conn.handlerFlag = true;
                            }
                        }
                    } else if (logger.isTraceEnabled()) {
                        logger.trace(new StringBuilder("canPause=").append(conn.readEnabled).append(" isPaused=").append(false).append(" isDomainBlacklisting=")
                                .append(blacklist.isEnabled()).append(" hostname=").append(conn.getConnectionKey()).toString());
                    }

                    // A domain the blacklist reports is not cancelled here. The channel is parked
                    // under a fresh id from the shared counter, that id goes to the access policy
                    // with the domain, and processKey is skipped until completeDomainCheck is
                    // called with that id.
                    if (blocked) {
                        /*
                         * park the channel until the domain check completes.
                         */
                        Integer checkId = SequenceCounter.INSTANCE.counter.getAndIncrement();
                        pendingDomainChecks.put(checkId, conn);
                        accessPolicy.addHeader(conn.getConnectionKey(), checkId);

                        return;
                    }
                }

            }
        }

        // A true result closes the channel, detaches and cancels its key, and adds the channel to
        // timedOut. The contains check keeps a channel handled twice in one pass from being added
        // twice.
        boolean shouldClose = channel.processKey(key);

        if (shouldClose) {
            channel.close();
            key.attach(null);
            key.cancel();
            if (!timedOut.contains(channel))
                timedOut.add(channel);
        }
        
        channel.onSelectorChanged(selector);
        
        
        if (channel.isPaused()) {
            channel.unpause();
        }

        // A channel with another pipelined request is queued again, so it is registered and
        // handled on a later pass rather than in this one.
        if (channel.handlePipelinedRequest()) {
            enqueue(channel);
        }
    }
    
    /**
     * Runs one loop pass in a fixed order: register queued channels, select, check for spinning,
     * handle selected keys, handle registry keys, then sweep all keys for timeouts and recycle
     * finished channels. Registration comes first so that channels queued during the previous pass
     * are included in this select.
     */
    public final void selectOnce(SpinDetector spd, ArrayList<Selectable> timedOut) {
        /*
         * First grab any new channels that have been registered.
         */
        Selectable channel = null;
        // A channel whose registration throws is logged and dropped from the queue; it is not
        // retried.
        while ((channel = pendingChannels.poll()) != null) {
            try {
                channel.register(new Selectable.Registration(selector, keyRegistry));
            } catch (CancelledKeyException x) {
                logger.error(channel.toString(), x);
            } catch (IOException e) {
                logger.error("ChannelServerWorker", e);
            }
        }

        /*
         * Then process all available keys in the selection set.
         */
        try {
            // Select errors are logged and the pass continues with whatever is already in the
            // selected-key set.
            selector.select(selectTimeout);
            if (isInterrupted()) {
                logger.warn("select interrupted, exiting");
            }
        } catch (CancelledKeyException e) {
            logger.error("Key cancelled on select", e);
        } catch (NullPointerException e) {
            logger.error("WTF! 1", e);
        } catch (IOException e) {
            logger.error("ChannelServerWorker.select", e);
        }

        Iterator<SelectionKey> i = (Iterator<SelectionKey>) selector.selectedKeys().iterator();

        // The detector is told whether this select produced any keys. For example, with spinCount
        // at 200, one more flagged pass raises it to 201, which passes the limit and forces the
        // selector to be reopened.
        if (spd.checkSpin(i.hasNext(), null)
                && !selectorFailed) {
            spinCount++;
            Set<SelectionKey> keys = (Set<SelectionKey>) selector.keys();
            /*
             * The select() call returned with no selected keys while spinning.
             * First attempt to clear out any keys with no interests, otherwise
             * reopen the selector.
             */
            if (keys.isEmpty() || spinCount > 200L) {
                try {
                    synchronized (lock) {
                        spinCount = 0;
                        for (SelectionKey k : keys) {
                            Selectable sc = (Selectable) k.attachment();
                            if (sc != null)
                                sc.close();
                            else
                                channelCloser.close(k.channel());
                        }
                        selector.close();
                        selector = Selector.open();
                        this.keyRegistry = new ChannelKeyRegistry();
                    }
                    logger.error("Reopened selector");
                } catch (IOException e) {
                    // If a new selector cannot be opened, the failure is flagged and reported
                    // through the access policy, and spin recovery is then disabled for good.
                    logger.error("Can't reopen selector ", e);
                    selectorFailed = true;
                    accessPolicy.setHostName("Selector spin");
                }
            } else {
                for (SelectionKey k : keys) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "Spinning: checking key {}, attachment={}, interestOps={}, readyOps={}, acceptable={}, connectable={}, readable={}, valid={}, writable={}",
                                k, k.attachment(), k.interestOps(), k.readyOps(), k.isAcceptable(), k.isConnectable(),
                                k.isReadable(), k.isValid(), k.isWritable());
                    }
                    // Below the reopen limit, only idle keys are culled. A key with no interest
                    // and no ready operations is cancelled unless its channel is serving from
                    // cache or tunnelled, and its attached channel, if any, is closed and removed
                    // from the registry.
                    if (k.interestOps() == 0 && k.readyOps() == 0) {
                        boolean shouldClose = true;
                        Selectable sc = (Selectable) k.attachment();
                        if (sc != null && (sc.isServedFromCache() || sc.isTunneled())) {
                            shouldClose = false;
                            if (logger.isDebugEnabled()) {
                                if (sc.isServedFromCache()) {
                                    logger.debug("spinning: not closing key serving from cache {} {}", k, k.attachment());
                                } else if (sc.isTunneled()) {
                                    logger.debug("spinning: not closing key unwrapping data {} {}", k, k.attachment());
                                }
                            }
                        }
                        if (shouldClose) {
                            logger.error("Spinning: closing key {} {}", k, k.attachment());
                            sc = (Selectable) k.attachment();
                            if (sc != null) {
                                sc.close();
                                keyRegistry.removeChannel(sc);
                            }

                            k.cancel();
                        }
                    }
                }
            }
        } else {
            // Any pass that is not flagged as a spin resets the counter, so only an unbroken run
            // of spins reaches the reopen limit.
            spinCount = 0;
        }

        while (i.hasNext()) {
            SelectionKey k = (SelectionKey) i.next();
            // The selector never clears its selected-key set itself, so each key is removed before
            // handling; otherwise the next select would return it again.
            i.remove();
            handleKey(k, timedOut);
        }

        // Keys placed in the registry's set are removed and handled just like selected keys, so
        // each entry is handled once. The backing set is concurrent, so entries added meanwhile do
        // not break the iteration.
        Iterator<SelectionKey> keysIter = keyRegistry.keys.iterator();
        while (keysIter.hasNext()) {
            SelectionKey k = (SelectionKey) keysIter.next();
            keysIter.remove();
            handleKey(k, timedOut);
        }

        // Each sweep starts from the 30000 ms default. Each unconnected channel with an override
        // timeout sets it to the smaller of that override and 30000, so the last such channel
        // visited decides. An override of 5000 gives a 5000 ms select, and one of 60000 gives
        // 30000.
        selectTimeout = 30000l;

        /*
         * check connection timeouts and close finished or dead channels...
         */
        Set<SelectionKey> keys = (Set<SelectionKey>) selector.keys();
        for (Iterator keysIterator = keys.iterator(); keysIterator.hasNext();) {
            SelectionKey key = (SelectionKey) keysIterator.next();
            Selectable ch = (Selectable) key.attachment();
            if (ch != null) {
                if (!ch.isConnected()) {
                    Long t = ch.getTimeout();
                    if (t != null) {
                        if (logger.isDebugEnabled())
                            logger.debug(ch + " has override connection timeout " + t);
                        selectTimeout = Math.min(t, 30000l);
                        if (ch.isConnectionTimedOut()) {
                            logger.debug("Connection timed out " + ch);
                            ch.onTimeout();
                        }
                    }
                }
            }
            // An orphaned key has its raw channel closed and is cancelled. A channel reporting
            // hasTimedOut, or one whose socket closed before it finished, is detached, cancelled,
            // closed and recycled at once.
            if (ch == null) {
                /*
                 * Orphaned key: clean it up.
                 */
                logger.debug("Cancelling orphaned key {}: channel {}", key, key.channel());
                channelCloser.close(key.channel());
                key.cancel();
            } else if (ch.hasTimedOut()) {
                logger.debug("Closing shouldClosed {}", ch);
                key.attach(null);
                key.cancel();
                ch.close();
                ch.recycle();
            } else if (!key.channel().isOpen() && !ch.isFinished()) {
                logger.warn("Channel not open " + ch);
                key.attach(null);
                key.cancel();
                ch.close();
                ch.recycle();
            }
        }

        /**
         * Recycle the closed channels that have timed out.
         */
        for (Iterator<Selectable> keysIterator = timedOut.iterator(); keysIterator.hasNext();) {
            Selectable ch = keysIterator.next();

            if (ch.isTimedOut()) {
                logger.debug("Recycling " + ch);
                keysIterator.remove();
                ch.recycle();
            }
        }

    }

    /**
     * The domain check is complete, so now we can resume or cancel the
     * connection.
     * 
     * @param checkId The identifier passed to the host checker.
     */
    public boolean completeDomainCheck(int checkId, boolean allowed, String domain) {
        Selectable paused = pendingDomainChecks.remove(checkId);

        if (paused != null) {
            if (allowed) {
                logger.debug("Allowing domain=" + domain);
                blacklist.allowDomain(domain);
                paused.resume();
            } else {
                logger.debug("Blocking domain=" + domain);
                blacklist.blockDomain(domain);
                paused.cancel();
            }

            synchronized (lock) {
                selector.wakeup();
            }

            return true;
        }
        return false;
    }

    /**
     * Opens the selector and a fresh registry under the lock, then runs selectOnce until the
     * thread is interrupted or stopped; an exception from one pass is logged and the loop carries
     * on. On stop, every attached channel is closed and every key cancelled. The finally block
     * closes the selector under the lock however the loop ends.
     */
    @Override
    public void run() {

        try {
            logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(this.getClass().getName());
            final ArrayList<Selectable> timedOut = new ArrayList<Selectable>();

            synchronized (lock) {
                selector = Selector.open();
                this.keyRegistry = new ChannelKeyRegistry();
            }
            
            selectTimeout = 30000L;

            SpinDetector spd = new SpinDetector(getName(), 200, 1000);
            
            while (true) {
                if (isInterrupted() || stopped) {
                    logger.warn("Stopping run loop: interrupted={} stopped={}", isInterrupted(), stopped);
                    Set<SelectionKey> keys = (Set<SelectionKey>) selector.keys();
                    Iterator<SelectionKey> itr = keys.iterator();
                    while (itr.hasNext()) {
                        SelectionKey key = (SelectionKey) itr.next();
                        Selectable sc = (Selectable) key.attachment();
                        if (sc != null)
                            sc.close();
                        key.cancel();
                    }
                    break;
                }
                
                try {
                    selectOnce(spd, timedOut);
                }
                catch (Exception e) {
                    logger.warn("Error processing run loop", e);
                }
            }
            
        }
        catch (IOException x) {
            logger.error("Could not open selector", x);
            // A failure to open the selector, or any other throwable escaping the loop, ends the
            // thread and passes a status text to the access policy.
            accessPolicy.setHostName("ChannelServerWorker abnormal termination");
        }
        catch (Throwable t) {
            logger.error("Unexpected error", t);
            accessPolicy.setHostName("ChannelServerWorker abnormal termination");
        } finally {
            logger.warn("Exiting");
            synchronized (lock) {
                if (selector != null) {
                    try {
                        selector.close();
                    } catch (IOException e) {
                        logger.error("Could not close selector properly.", e);
                    }
                }
            }
        }
    }



}
