package app.cache.manager;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.Date;
import java.util.List;
import java.util.Map;

import app.cache.error.WrappedException;
import app.stats.schema.DomainStatisticTable;
import app.traffic.RequestRecord;

/**
 * Collects per-request statistics from the proxy and hands them out as report snapshots.
 */
public interface StatusReporter {
    /**
     * Many positional parameters share a type. A swapped String or int still compiles, so keep the
     * order when calling or changing this method.
     */
    void logStatus(String remoteAddress, String serverRegion,
            String serverRegionHostName, String domain, String networkAccessPointId,
            boolean tcp, String protocol, boolean isClear, ConnectionType connectionType,
            String clientId, int optimizationLevel, String serverRegionHost,
            int serverRegionPort, long networkAccessPointType, int dataUsageBytes);

    void clearReports();

    void updateConnection(String domain, String clientAddress,
            String serverRegion, String optimizedDomain, ConnectionType connectionType,
            String clientId, boolean isPrimary);

    /**
     * Takes two ConnectionType values, connectionType and clientType, whose order must not be
     * swapped.
     */
    void recordEvent(String domain, String clientAddress,
            String serverRegion, long networkAccessPointId,
            long manufacturerNetworkCode, String sourceAddress,
            ConnectionType connectionType, String clientId, ConnectionType clientType,
            long defaultNetworkAPId, int dataUsageLevel,
            boolean isDoubleTapWinner, DomainStatisticTable.BondingMode bondingMode);

    /**
     * Over forty positional parameters. requestDate and responseDate are boxed and may be null,
     * unlike the other times, which are primitive longs.
     */
    void saveStatusReport(String domain, String clientAddress, String remoteAddresses,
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
            boolean enableCaching, boolean ipAddressIsActualIpAddr);

    Map<String, List<RequestRecord>> getReportsByType();

    void publishSnapshot(ReportHandle reporter);

    void setRetryCount(int retries);

    /**
     * Can throw WrappedException. What it returns is the type publishSnapshot takes.
     */
    ReportHandle getSnapshot() throws WrappedException;

    boolean isConnectionAllowed(ConnectionType connectionType);

    void setLastUpdate(Date date);
}
