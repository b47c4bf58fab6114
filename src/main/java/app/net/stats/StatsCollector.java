/*
 * Collects usage records grouped by normalized domain and hands them out in batches. logStatus
 * opens a single tracked connection in currentConnection, and clearReports closes it into one
 * RequestRecord. updateConnection, recordEvent and saveStatusReport all funnel into updateStats,
 * which builds one record per call. Every record goes through addStatsEntry into pendingStats,
 * which getReportsByType hands over and empties. publishSnapshot schedules a StatsReporter to pull
 * those batches periodically and setRetryCount cancels that schedule, while setLastUpdate and
 * isConnectionAllowed share a one-shot flag.
 */
package app.net.stats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.Diagnostics;
import app.prefs.PlatformFlags;
import app.prefs.TaskScheduler;
import app.cache.error.WrappedException;
import app.cache.manager.ReportHandle;
import app.cache.manager.StatusReporter;
import app.logging.LoggerProvider;
import app.stats.schema.DomainStatisticTable;
import app.traffic.NetUtils;
import app.traffic.RequestRecord;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class StatsCollector implements StatusReporter {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory
            .getLogger(StatsCollector.class.getSimpleName());

    public StatsCollector() {
    }

    /**
     * Keyed by normalized domain; every access is synchronized on this map.
     */
    public final Map<String, List<RequestRecord>> pendingStats =
            new HashMap<String, List<RequestRecord>>();

    /**
     * Counts records added since the last drain; getReportsByType resets it to zero.
     */
    public int entryCount;

    /**
     * Set by publishSnapshot; setRetryCount and getSnapshot treat null as meaning no reporter is
     * attached.
     */
    public ReportHandle reporter = null;
    /**
     * Only one connection is tracked at a time, and this object is also the monitor for updates to
     * its fields.
     */
    public StatsCollector.PendingConnection currentConnection =
            new StatsCollector.PendingConnection();

    /**
     * One-shot flag: setLastUpdate sets it when given a non-null date, and the next non-WIFI
     * isConnectionAllowed call consumes it.
     */
    public boolean doubleTapWinnerPending = false;

    /**
     * Mutable holder for the open connection between logStatus and clearReports; a non-null domain
     * is what marks a connection as open.
     */
    public class PendingConnection {
        public String domain = null; // normalized domain
        public String clientAddress = null;
        public String serverRegion = null;
        public String serverRegionHost = null;
        public String networkAccessPointId = null;
        public Date openedAt = null;
        public boolean secure = false;
        public String protocol = "";
        public boolean primary = false;
        public ConnectionType connectionType = null;
        public String clientId = null;
        public int optimizationLevel = 0;
        public String serverRegionName = null;
        public int serverRegionPort = 0;
        public long networkAccessPoint = 0;
        public int dataUsageBytes = 0;
    }

    @Override
    public void logStatus(String remoteAddress, String serverRegion,
                          String serverRegionHostName, String domain, String networkAccessPointId,
                          boolean tcp, String protocol, boolean isClear, ConnectionType connectionType,
                          String clientId, int optimizationLevel, String serverRegionHost,
                          int serverRegionPort, long networkAccessPointType, int dataUsageBytes) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("openConnection domain: " + domain + " OptimizationLevel: " +
                    optimizationLevel + " ServerRegionHost: " + serverRegionHost +
                    " ServerRegionPort: " + serverRegionPort + " NetworkAccessPointid: " +
                    networkAccessPointType);
        }

        // A null domain is ignored before anything changes, so any connection already open is left
        // untouched.
        if (domain == null) {
            return;
        }

        // With data usage stats turned off globally, nothing is recorded and an open connection
        // stays open.
        if (!MoboConfigInstance.get().getGlobal().isDataUsageStatsEnabled()) {
            LOG.info("Skipping data usage stats collection");
            return;
        }

        // Opening a new connection first closes the previous one into a record, so back-to-back
        // calls never lose a connection. This runs before the WIFI check, so a WIFI request still
        // closes the old connection but opens no new one.
        if (currentConnection.domain != null) {
            clearReports();
        }

        if (connectionType == ConnectionType.WIFI) {
            LOG.warn(
                    "Received Open Dormant Connection request with connection type = WIFI ");
            return;
        }

        // tcp is stored in secure and isClear in primary; serverRegionHostName fills
        // serverRegionHost, while serverRegionHost fills serverRegionName. openedAt becomes the
        // start time that clearReports pairs with the close time.
        synchronized (currentConnection) {
            currentConnection.domain = NetUtils.normalizeDomain(domain);
            currentConnection.clientAddress = remoteAddress;
            currentConnection.serverRegion = serverRegion;
            currentConnection.serverRegionHost = serverRegionHostName;
            currentConnection.networkAccessPointId = networkAccessPointId;
            currentConnection.secure = tcp;
            currentConnection.protocol = protocol;
            currentConnection.primary = isClear;
            currentConnection.connectionType = connectionType;
            currentConnection.clientId = clientId;
            currentConnection.optimizationLevel = optimizationLevel;
            currentConnection.serverRegionName = serverRegionHost;
            currentConnection.serverRegionPort = serverRegionPort;
            currentConnection.openedAt = new Date();
            currentConnection.networkAccessPoint = networkAccessPointType;
            currentConnection.dataUsageBytes = dataUsageBytes;

        }
    }

    @Override
    public void clearReports() {
        // Returns quietly when no connection is open, so repeated calls do nothing.
        if (currentConnection.domain == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("closeConnection domain is null");
            }
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(
                    "closeConnection for: " + currentConnection.domain);
        }

        synchronized (currentConnection) {
            // The record runs from openedAt to the moment of closing; the other fields are copied
            // from the open connection.
            RequestRecord entry =
                    new RequestRecord(currentConnection.domain, currentConnection.clientAddress,
                            currentConnection.serverRegion, currentConnection.serverRegionHost,
                            currentConnection.networkAccessPointId, currentConnection.secure,
                            currentConnection.protocol, currentConnection.primary,
                            currentConnection.connectionType, currentConnection.clientId,
                            currentConnection.optimizationLevel, currentConnection.serverRegionName,
                            currentConnection.serverRegionPort, currentConnection.openedAt,
                            new Date(), 0L, currentConnection.networkAccessPoint,
                            currentConnection.connectionType, currentConnection.dataUsageBytes, false);

            // Filed under the normalized domain that logStatus stored.
            addStatsEntry(currentConnection.domain, entry);

            // A null domain marks the connection closed. serverRegion, serverRegionHost and
            // dataUsageBytes are not reset here; logStatus overwrites them on the next open.
            currentConnection.domain = null;
            currentConnection.clientAddress = null;
            currentConnection.networkAccessPointId = null;
            currentConnection.openedAt = null;
            currentConnection.secure = false;
            currentConnection.protocol = "";
            currentConnection.primary = false;
            currentConnection.connectionType = null;
            currentConnection.clientId = null;
            currentConnection.optimizationLevel = 0;
            currentConnection.serverRegionName = null;
            currentConnection.serverRegionPort = 0;
            currentConnection.networkAccessPoint = 0;
        }
    }

    @Override
    public void updateConnection(String domain, String clientAddress,
                                 String serverRegion, String optimizedDomain, ConnectionType connectionType,
                                 String clientId, boolean isPrimary) {
        // Forwards to updateStats with zero, false and empty defaults for the metrics.
        // serverRegion fills both the remoteAddresses and serverRegion slots, and optimizedDomain
        // fills sourceAddress. Only this path passes isPrimary through; the other paths send
        // false.
        updateStats(domain, clientAddress, serverRegion, serverRegion, "", 0, 0, 0, 0, false,
                false, optimizedDomain, false, connectionType, clientId, false, 0, null, 0, false, 0, 0L,
                0L, 0, 0, 0, 0, false, false, 0, 0, 0, 0, 0, 0, 0, ConnectionType.NA, false, 0,
                DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED, 0, false, false, false, isPrimary);
    }

    @Override
    public void recordEvent(String domain, String clientAddress,
                            String serverRegion, long networkAccessPointId,
                            long manufacturerNetworkCode, String sourceAddress,
                            ConnectionType connectionType, String clientId, ConnectionType clientType,
                            long defaultNetworkAPId, int dataUsageLevel,
                            boolean isDoubleTapWinner, DomainStatisticTable.BondingMode bondingMode) {
        // Passes null request and response dates, which updateStats stores as 0. remoteAddresses
        // is an empty string, so URL parsing fails in updateStats and the string is normalized
        // directly.
        saveStatusReport(domain, clientAddress, "", serverRegion, "", networkAccessPointId, 0,
                manufacturerNetworkCode, 0, false, false, sourceAddress,
                false, connectionType, clientId, false, 0, "", 0, false,
                0, null, null, 0, 0, 0, 0, false, false, 0, 0, 0, 0, 0, 0, defaultNetworkAPId,
                clientType, isDoubleTapWinner, dataUsageLevel, bondingMode, 0, false, false, false);
    }

    @Override
    public void saveStatusReport(String domain, String clientAddress, String remoteAddresses,
                                 String serverRegion, String page,
                                 long bytesFromBrowser, long bytesToBrowser, long requestTime,
                                 long serviceTime, boolean cached, boolean compressed,
                                 String sourceAddress, boolean secure, ConnectionType connectionType,
                                 String ssid, boolean saved, int statusCode, String userAgentId,
                                 int port, boolean optimizeVideo,
                                 long videoBytesFromBrowser, Long requestDate,
                                 Long responseDate, long videoBytesToBrowser,
                                 long videoBytesFromCache, long numberOfRequests, long videoPlayedSeconds,
                                 boolean isHttps, boolean throttleVideo, int zenPilotSessionId,
                                 long socketCreationTime, int dataUsageLevel, int serverRegionPort,
                                 long dataUsageBytes, long timeToFirstByte, long networkAccessPointId,
                                 ConnectionType clientType, boolean isDoubleTapWinner, int fallbackAction,
                                 DomainStatisticTable.BondingMode bondingMode, int retryCount, boolean isHttp,
                                 boolean enableCaching, boolean ipAddressIsActualIpAddr) {
        // Passes its arguments through in order, with isPrimary false. Its dataUsageLevel fills
        // the optimizationLevel slot of updateStats, and fallbackAction fills dataUsageLevel.
        updateStats(domain, clientAddress, remoteAddresses, serverRegion, page, bytesFromBrowser,
                bytesToBrowser, requestTime, serviceTime, cached, compressed, sourceAddress,
                secure, connectionType, ssid, saved, statusCode, userAgentId, port, optimizeVideo,
                videoBytesFromBrowser, requestDate, responseDate, videoBytesToBrowser,
                videoBytesFromCache, numberOfRequests, videoPlayedSeconds, isHttps,
                throttleVideo, zenPilotSessionId, socketCreationTime, dataUsageLevel,
                serverRegionPort, dataUsageBytes, timeToFirstByte, networkAccessPointId, clientType,
                isDoubleTapWinner, fallbackAction, bondingMode, retryCount, isHttp, enableCaching,
                ipAddressIsActualIpAddr, false);
    }

    public final void updateStats(final String domain, String clientAddress,
                             String remoteAddresses, String serverRegion, String page,
                             long bytesFromBrowser, long bytesToBrowser,
                             long requestTime, long serviceTime, boolean cached, boolean compressed,
                             String sourceAddress, boolean secure, ConnectionType connectionType,
                             String clientId, boolean saved, int statusCode,
                             String userAgentId, int port, boolean optimizeVideo,
                             long videoBytesFromBrowser, Long requestDate,
                             Long responseDate, long videoBytesToBrowser,
                             long videoBytesFromCache, long numberOfRequests,
                             long videoPlayedSeconds, boolean isHttps, boolean throttleVideo,
                             int zenPilotSessionId, long socketCreationTime, int optimizationLevel,
                             int serverRegionPort, long dataUsageBytes, long timeToFirstByte,
                             long networkAccessPointId, ConnectionType clientType,
                             boolean isDoubleTapWinner, int dataUsageLevel,
                             DomainStatisticTable.BondingMode bondingMode, int retryCount, boolean isHttp,
                             boolean enableCaching, boolean ipAddressIsActualIpAddr, boolean isPrimary) {
        // Records without a serverRegion are dropped, because serverRegion supplies the grouping
        // key below.
        if (serverRegion == null) {
            return;
        }
        LOG.debug("updateStats 1");

        if (!MoboConfigInstance.get().getGlobal().isDataUsageStatsEnabled()) {
            LOG.info("DTSTAT: Skipping data usage stats collection");
            return;
        }

        // Records are grouped under serverRegion once it is normalized, not under domain.
        String optimizedDomain = NetUtils.normalizeDomain(serverRegion);
        String optimizedUrl = null;
        // remoteAddresses is first parsed as a URL so that only its host is kept. If parsing
        // fails, the whole string is normalized; for example, a bare host name with no scheme
        // throws MalformedURLException and is normalized as it stands.
        try {
            URL url = new URL(remoteAddresses);
            optimizedUrl = url.getHost();
            optimizedUrl = NetUtils.normalizeDomain(optimizedUrl);
        } catch (MalformedURLException e) {
            optimizedUrl = NetUtils.normalizeDomain(remoteAddresses);
        }

        if (isDoubleTapWinner) {
            LOG.debug(
                    "StatisticsManager update() domain={}, networkAccessPointId={} conntectionType= {} activeNetwork= {} isDoubleTapWinner= {}",
                    optimizedDomain, networkAccessPointId, connectionType, clientType,
                    isDoubleTapWinner);
        }

        LOG.debug("updateStats 2");

        // Null request or response dates are stored as 0.
        RequestRecord currentEntry =
                new RequestRecord(optimizedDomain, domain, clientAddress,
                        optimizedUrl, page, bytesFromBrowser, bytesToBrowser, requestTime,
                        serviceTime, cached, compressed, sourceAddress, secure, connectionType,
                        clientId, saved, statusCode, userAgentId, port, optimizeVideo,
                        videoBytesFromBrowser, requestDate == null ? 0L : requestDate,
                        responseDate != null ? responseDate : 0L,
                        videoBytesToBrowser, videoBytesFromCache,
                        numberOfRequests, videoPlayedSeconds, isHttps, throttleVideo,
                        zenPilotSessionId, socketCreationTime, optimizationLevel, serverRegionPort,
                        dataUsageBytes, timeToFirstByte, networkAccessPointId, clientType,
                        isDoubleTapWinner, dataUsageLevel, bondingMode, ipAddressIsActualIpAddr, isPrimary);

        // Set on the record after it is built: retryCount, with isHttp stored in cached and
        // enableCaching in flagged.
        currentEntry.retryCount = retryCount;
        currentEntry.cached = isHttp;
        currentEntry.flagged = enableCaching;

        addStatsEntry(optimizedDomain, currentEntry);
        LOG.debug("updateStats 4");
    }

    @Override
    public Map<String, List<RequestRecord>> getReportsByType() {
        // Copies the list references into a new map and clears pendingStats under one lock, so
        // each record is returned by exactly one call. Records added afterwards start new lists.
        // The returned lists are the same objects that were queued, and this collector no longer
        // holds them.
        HashMap<String, List<RequestRecord>> stats =
                new HashMap<String, List<RequestRecord>>();
        synchronized (pendingStats) {
            for (String s : pendingStats.keySet()) {
                stats.put(s, pendingStats.get(s));
            }
            entryCount = 0;
            pendingStats.clear();
        }
        return stats;
    }

    public final void addStatsEntry(String type, RequestRecord currentEntry) {
        if (LOG.isDebugEnabled() && currentEntry.throttled) {
            LOG.debug("DTSTAT: addRequest DTWinner: domain:  {}", currentEntry.domain);
        }
        synchronized (pendingStats) {
            // A missing key gets a new LinkedList; for an existing key, put stores the same list
            // again. For example, two records under one key leave a single list of two and raise
            // entryCount by 2.
            List<RequestRecord> collected = pendingStats.get(type);
            if (collected == null) {
                collected = new LinkedList<RequestRecord>();
            }
            collected.add(currentEntry);

            pendingStats.put(type, collected);
            entryCount++;
        }
    }

    @Override
    public void publishSnapshot(ReportHandle reporter) {
        this.reporter = reporter;

        // The handle must be a StatsReporter or the cast throws; reporter has already been stored
        // by then, so getSnapshot returns it even in that case.
        StatsReporter r = ((StatsReporter) reporter);

        synchronized (r) {
            // When isJ2objcEnabled is true no schedule is set up, which matches reportStats
            // returning at once in that mode.
            if (!PlatformFlags.isJ2objcEnabled()) {
                // Asserts through Diagnostics that no task is scheduled yet, so publishing twice
                // without setRetryCount in between trips the assertion. The task runs reportStats,
                // with reportIntervalMs passed for both timing arguments.
                Diagnostics.assertTrue(r.scheduledTask == null);
                r.scheduledTask = TaskScheduler.INSTANCE.scheduleTask(
                        () -> {
                            r.reportStats();
                        }, r.reportIntervalMs, r.reportIntervalMs);
            }
        }
    }

    @Override
    public void setRetryCount(int retries) {
        // Cancels the scheduled task under the reporter's monitor, the same one publishSnapshot
        // uses, and clears scheduledTask so a later publishSnapshot can schedule again. A null
        // reporter means nothing was published, so the call does nothing. The reporter itself
        // stays attached.
        StatsReporter r = ((StatsReporter) reporter);
        if (r != null) {

            synchronized (r) {
                if (r.scheduledTask != null) {
                    StatsReporter.LOG.info("Terminating requests stats reporter");
                    ((TaskScheduler.ScheduledTaskHandle) r.scheduledTask).cancel();
                    r.scheduledTask = null;
                } else {
                    StatsReporter.LOG.warn("Requests stats reporter not running");
                }
            }
        }
    }

    @Override
    public ReportHandle getSnapshot() throws WrappedException {
        // Throws rather than returning null until publishSnapshot has run.
        if (reporter == null) {
            throw new WrappedException("No statistics reporter");
        }
        return reporter;
    }

    @Override
    public synchronized boolean isConnectionAllowed(ConnectionType connectionType) {
        // WIFI is always refused and does not consume the flag. Other types get true only once
        // after setLastUpdate received a non-null date, because the flag is cleared when it is
        // read; for example, two non-WIFI calls after setLastUpdate(date) return true and then
        // false.
        boolean flag;
        if (connectionType == ConnectionType.WIFI) {
            flag = false;
        } else {
            if (doubleTapWinnerPending) {
                doubleTapWinnerPending = false;
                return true;
            }

            flag = false;
        }
        return flag;
    }

    @Override
    public synchronized void setLastUpdate(Date date) {
        // Only null versus non-null matters, and the date itself is not kept. Both methods
        // synchronize on this collector, so setting the flag and the one-shot read cannot
        // interleave.
        if (date == null) {
            doubleTapWinnerPending = false;
        } else {
            doubleTapWinnerPending = true;
        }
    }
}
