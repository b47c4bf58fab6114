/*
 * Builds one ConnectionMetrics object from a row of traffic statistics. Each column is looked up
 * by name with findColumn. A result of -1 means the query did not return that column, so its field
 * keeps the value the ConnectionMetrics constructor gave it, and the mapper works with any subset
 * of columns. Values present are then read by index, and a few nullable columns are first checked
 * by name through isNull. Columns and the fields they fill are paired only by the assignment lines
 * here and mostly do not share a name, so any change must follow each line's own pairing.
 */
package app.agent.db.mapping;

import com.velledex.agent.messaging.model.ConnectionType;

import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.cache.stats2.ConnectionMetrics;

import java.sql.SQLException;

/**
 * Holds no state, so one instance can map any number of rows in turn.
 */
public class TrafficStatsMapper implements RowMapper {

    @Override
    public Object mapRow(RowReader reader) throws SQLException {
        // A new object is created per row, so nothing read from one row carries into the next.
        ConnectionMetrics metrics = new ConnectionMetrics();

        final int idxId = reader.findColumn("_id");
        // The row key _id is stored in startTime; no field named id is set.
        if (idxId != -1) metrics.startTime = reader.getLong(idxId);

        final int idxDomain = reader.findColumn("domain");
        if (idxDomain != -1) metrics.statSource = reader.getString(idxDomain);

        final int idxOperatingMode = reader.findColumn("operating_mode");
        // operating_mode is read as text into serverRegion, while server_region_host and
        // server_region_port fill protectionId and cdnCount further down.
        if (idxOperatingMode != -1) metrics.serverRegion = reader.getString(idxOperatingMode);

        final int idxConnectionType = reader.findColumn("connection_type");
        // The null check names the column while the read uses its index; both refer to the same
        // column. A non-null value is an ordinal into ConnectionType.values(), so 0 is the first
        // constant, and a value outside 0 to length minus 1 throws ArrayIndexOutOfBoundsException.
        // The cast to int keeps only the low 32 bits, so 4294967297 becomes 1.
        if (idxConnectionType != -1 && !reader.isNull("connection_type")) {
            metrics.connType = ConnectionType.values()[(int) reader
                    .getLong(idxConnectionType)];
        }

        final int idxConnectionSubType = reader.findColumn("connection_sub_type");
        // connection_sub_type is read as text into serverHost, not as a number.
        if (idxConnectionSubType != -1) metrics.serverHost = reader.getString(idxConnectionSubType);

        final int idxIsTunnelled = reader.findColumn("is_tunnelled");
        // Any non-zero value counts as true, so 2 or -1 give true just as 1 does. LicenseRowMapper
        // is stricter and treats only 1 as true.
        if (idxIsTunnelled != -1) metrics.cacheEnabled = reader.getLong(idxIsTunnelled) != 0;

        final int idxDurationMillis = reader.findColumn("duration_millis");
        // Columns read without an isNull guard take whatever value the reader returns for a null
        // cell. Only the columns that call isNull first keep their default when the cell is null.
        if (idxDurationMillis != -1) metrics.bytesOutSecured = reader.getLong(idxDurationMillis);

        final int idxDurationMillisFromCache = reader.findColumn("duration_millis_from_cache");
        if (idxDurationMillisFromCache != -1) metrics.securedWifiSessions = reader.getLong(idxDurationMillisFromCache);

        final int idxIsDomainCached = reader.findColumn("is_domain_cached");
        // Uses the same non-zero rule as is_tunnelled, here filling secure.
        if (idxIsDomainCached != -1) metrics.secure = reader.getLong(idxIsDomainCached) != 0;

        final int idxOptimizationLevel = reader.findColumn("optimization_level");
        // getInt is used where the target field is an int, since a long result would not narrow
        // implicitly. The stored value must fit between -2147483648 and 2147483647.
        if (idxOptimizationLevel != -1) metrics.proxyPort = reader.getInt(idxOptimizationLevel);

        final int idxServerRegionHost = reader.findColumn("server_region_host");
        if (idxServerRegionHost != -1) metrics.protectionId = reader.getString(idxServerRegionHost);

        final int idxServerRegionPort = reader.findColumn("server_region_port");
        if (idxServerRegionPort != -1) metrics.cdnCount = reader.getInt(idxServerRegionPort);

        final int idxLastPostDurationMillis = reader.findColumn("last_post_duration_millis");
        if (idxLastPostDurationMillis != -1) metrics.ttfb = reader.getLong(idxLastPostDurationMillis);

        final int idxLastPostDurationMillisFromCache = reader.findColumn("last_post_duration_millis_from_cache");
        // Each last_post_ column fills a different field from its running-total counterpart. For
        // example, last_post_duration_millis goes to ttfb, while duration_millis went to
        // bytesOutSecured.
        if (idxLastPostDurationMillisFromCache != -1) metrics.bytesOutEncrypted = reader.getLong(idxLastPostDurationMillisFromCache);

        final int idxBytesInTotal = reader.findColumn("bytes_in_total");
        if (idxBytesInTotal != -1) metrics.networkTime = reader.getLong(idxBytesInTotal);

        final int idxBytesInCachable = reader.findColumn("bytes_in_cachable");
        if (idxBytesInCachable != -1) metrics.requestsCompleted = reader.getLong(idxBytesInCachable);

        final int idxBytesOutTotal = reader.findColumn("bytes_out_total");
        // Unlike most columns here, bytes_out_total fills the field with the matching name.
        if (idxBytesOutTotal != -1) metrics.bytesOutTotal = reader.getLong(idxBytesOutTotal);

        final int idxBytesOutCachable = reader.findColumn("bytes_out_cachable");
        if (idxBytesOutCachable != -1) metrics.bytesInCache = reader.getLong(idxBytesOutCachable);

        final int idxBytesOutFromCache = reader.findColumn("bytes_out_from_cache");
        if (idxBytesOutFromCache != -1) metrics.cachedRequests = reader.getLong(idxBytesOutFromCache);

        final int idxBytesInFromCache = reader.findColumn("bytes_in_from_cache");
        if (idxBytesInFromCache != -1) metrics.cacheBytes = reader.getLong(idxBytesInFromCache);

        final int idxRequestsTotal = reader.findColumn("requests_total");
        // requests_total goes to securedSessions. The field requestsTotal is filled later from
        // last_post_bytes_in_encrypted, not from this column.
        if (idxRequestsTotal != -1) metrics.securedSessions = reader.getLong(idxRequestsTotal);

        final int idxRequestsBlocked = reader.findColumn("requests_blocked");
        if (idxRequestsBlocked != -1) metrics.unsecuredSessions = reader.getLong(idxRequestsBlocked);

        final int idxRequestsCachable = reader.findColumn("requests_cachable");
        if (idxRequestsCachable != -1) metrics.requests = reader.getLong(idxRequestsCachable);

        final int idxDoubletappedConnections = reader.findColumn("doubletapped_connections");
        if (idxDoubletappedConnections != -1) metrics.blockedRequests = reader.getLong(idxDoubletappedConnections);

        final int idxOpenConnectionsCount = reader.findColumn("open_connections_count");
        if (idxOpenConnectionsCount != -1) metrics.unsecuredWifi = reader.getLong(idxOpenConnectionsCount);

        final int idxOpenConnectionsDuration = reader.findColumn("open_connections_duration");
        if (idxOpenConnectionsDuration != -1) metrics.totalRequests = reader.getLong(idxOpenConnectionsDuration);

        final int idxLastPostBytesInTotal = reader.findColumn("last_post_bytes_in_total");
        if (idxLastPostBytesInTotal != -1) metrics.originalContentLength = reader.getLong(idxLastPostBytesInTotal);

        final int idxLastPostBytesInCachable = reader.findColumn("last_post_bytes_in_cachable");
        if (idxLastPostBytesInCachable != -1) metrics.activeNetworkTime = reader.getLong(idxLastPostBytesInCachable);

        final int idxLastPostBytesOutTotal = reader.findColumn("last_post_bytes_out_total");
        if (idxLastPostBytesOutTotal != -1) metrics.serverLatency = reader.getLong(idxLastPostBytesOutTotal);

        final int idxLastPostBytesOutCachable = reader.findColumn("last_post_bytes_out_cachable");
        if (idxLastPostBytesOutCachable != -1) metrics.unsecuredWifiSessions = reader.getLong(idxLastPostBytesOutCachable);

        final int idxLastPostBytesOutFromCache = reader.findColumn("last_post_bytes_out_from_cache");
        if (idxLastPostBytesOutFromCache != -1) metrics.bytesOutCached = reader.getLong(idxLastPostBytesOutFromCache);

        final int idxLastPostBytesInFromCache = reader.findColumn("last_post_bytes_in_from_cache");
        if (idxLastPostBytesInFromCache != -1) metrics.connectionTimeMillis = reader.getLong(idxLastPostBytesInFromCache);

        final int idxLastPostRequestsTotal = reader.findColumn("last_post_requests_total");
        if (idxLastPostRequestsTotal != -1) metrics.videoBytes = reader.getLong(idxLastPostRequestsTotal);

        final int idxLastPostRequestsBlocked = reader.findColumn("last_post_requests_blocked");
        if (idxLastPostRequestsBlocked != -1) metrics.proxyBytes = reader.getLong(idxLastPostRequestsBlocked);

        final int idxLastPostRequestsCachable = reader.findColumn("last_post_requests_cachable");
        if (idxLastPostRequestsCachable != -1) metrics.throttleTime = reader.getLong(idxLastPostRequestsCachable);

        final int idxLastPostDoubletappedConnections = reader.findColumn("last_post_doubletapped_connections");
        // Like bytes_out_total, this column fills the field with the matching name.
        if (idxLastPostDoubletappedConnections != -1) metrics.lastPostDoubletappedConnections = reader.getLong(idxLastPostDoubletappedConnections);

        final int idxLastPostOpenConnectionsCount = reader.findColumn("last_post_open_connections_count");
        if (idxLastPostOpenConnectionsCount != -1) metrics.sslTime = reader.getLong(idxLastPostOpenConnectionsCount);

        final int idxLastPostOpenConnectionsDuration = reader.findColumn("last_post_open_connections_duration");
        if (idxLastPostOpenConnectionsDuration != -1) metrics.connectTime = reader.getLong(idxLastPostOpenConnectionsDuration);

        final int idxStatSource = reader.findColumn("stat_source");
        // Together with connection_type, the six columns from stat_source to
        // last_post_bytes_in_from_network_chunked_processed are the only ones checked with isNull.
        // A NULL in any of them leaves referrerDomain, userAgent, securedWifi, savedBytes, dnsTime
        // or dataSaved at its default.
        if (idxStatSource != -1 && !reader.isNull("stat_source")) {
            metrics.referrerDomain = reader.getString(idxStatSource);
        }

        final int idxStatSourceName = reader.findColumn("stat_source_name");
        if (idxStatSourceName != -1 && !reader.isNull("stat_source_name")) {
            metrics.userAgent = reader.getString(idxStatSourceName);
        }

        final int idxResponsesChunkedProcessed = reader.findColumn("responses_chunked_processed");
        if (idxResponsesChunkedProcessed != -1 && !reader.isNull("responses_chunked_processed")) {
            metrics.securedWifi = reader.getLong(idxResponsesChunkedProcessed);
        }

        final int idxBytesInFromNetworkChunkedProcessed = reader.findColumn("bytes_in_from_network_chunked_processed");
        if (idxBytesInFromNetworkChunkedProcessed != -1 && !reader.isNull("bytes_in_from_network_chunked_processed")) {
            metrics.savedBytes = reader.getLong(idxBytesInFromNetworkChunkedProcessed);
        }

        final int idxLastPostResponsesChunkedProcessed = reader.findColumn("last_post_responses_chunked_processed");
        if (idxLastPostResponsesChunkedProcessed != -1 && !reader.isNull("last_post_responses_chunked_processed")) {
            metrics.dnsTime = reader.getLong(idxLastPostResponsesChunkedProcessed);
        }

        final int idxLastPostBytesInFromNetworkChunkedProcessed = reader.findColumn("last_post_bytes_in_from_network_chunked_processed");
        if (idxLastPostBytesInFromNetworkChunkedProcessed != -1 && !reader.isNull("last_post_bytes_in_from_network_chunked_processed")) {
            metrics.dataSaved = reader.getLong(idxLastPostBytesInFromNetworkChunkedProcessed);
        }

        final int idxCreateDate = reader.findColumn("create_date");
        // create_date and update_date are kept as raw longs in cacheMisses and cacheHits, and no
        // Date object is built.
        if (idxCreateDate != -1) metrics.cacheMisses = reader.getLong(idxCreateDate);

        final int idxUpdateDate = reader.findColumn("update_date");
        if (idxUpdateDate != -1) metrics.cacheHits = reader.getLong(idxUpdateDate);

        final int idxPostToMmcDate = reader.findColumn("post_to_mmc_date");
        if (idxPostToMmcDate != -1) metrics.downloadBytes = reader.getLong(idxPostToMmcDate);

        final int idxLastPostRequestsServedFromCache = reader.findColumn("last_post_requests_served_from_cache");
        if (idxLastPostRequestsServedFromCache != -1) metrics.bytesInSecured = reader.getLong(idxLastPostRequestsServedFromCache);

        final int idxRequestsServedFromCache = reader.findColumn("requests_served_from_cache");
        if (idxRequestsServedFromCache != -1) metrics.cachedBytesTotal = reader.getLong(idxRequestsServedFromCache);

        final int idxOriginalContentLengthFromNetwork = reader.findColumn("original_content_length_from_network");
        if (idxOriginalContentLengthFromNetwork != -1) metrics.redirectTime = reader.getLong(idxOriginalContentLengthFromNetwork);

        final int idxCompressedContentLengthFromNetwork = reader.findColumn("compressed_content_length_from_network");
        if (idxCompressedContentLengthFromNetwork != -1) metrics.cachedBytes = reader.getLong(idxCompressedContentLengthFromNetwork);

        final int idxCompressedRequestsTotal = reader.findColumn("compressed_requests_total");
        if (idxCompressedRequestsTotal != -1) metrics.networkBytes = reader.getLong(idxCompressedRequestsTotal);

        final int idxCompressedRequestsLargerThanOriginal = reader.findColumn("compressed_requests_larger_than_original");
        if (idxCompressedRequestsLargerThanOriginal != -1) metrics.originalBytes = reader.getLong(idxCompressedRequestsLargerThanOriginal);

        final int idxLastPostOriginalContentLengthFromNetwork = reader.findColumn("last_post_original_content_length_from_network");
        if (idxLastPostOriginalContentLengthFromNetwork != -1) metrics.retryTotal = reader.getLong(idxLastPostOriginalContentLengthFromNetwork);

        final int idxLastPostCompressedContentLengthFromNetwork = reader.findColumn("last_post_compressed_content_length_from_network");
        if (idxLastPostCompressedContentLengthFromNetwork != -1) metrics.pingTime = reader.getLong(idxLastPostCompressedContentLengthFromNetwork);

        final int idxLastPostCompressedRequestsTotal = reader.findColumn("last_post_compressed_requests_total");
        if (idxLastPostCompressedRequestsTotal != -1) metrics.pingCount = reader.getLong(idxLastPostCompressedRequestsTotal);

        final int idxLastPostCompressedRequestsLargerThanOriginal = reader.findColumn("last_post_compressed_requests_larger_than_original");
        if (idxLastPostCompressedRequestsLargerThanOriginal != -1) metrics.delayTime = reader.getLong(idxLastPostCompressedRequestsLargerThanOriginal);

        final int idxBytesOutEncrypted = reader.findColumn("bytes_out_encrypted");
        if (idxBytesOutEncrypted != -1) metrics.bytesTotal = reader.getLong(idxBytesOutEncrypted);

        final int idxBytesInEncrypted = reader.findColumn("bytes_in_encrypted");
        if (idxBytesInEncrypted != -1) metrics.bytesInNonEncrypted = reader.getLong(idxBytesInEncrypted);

        final int idxBytesOutNonEncrypted = reader.findColumn("bytes_out_non_encrypted");
        if (idxBytesOutNonEncrypted != -1) metrics.noncachedRequestTime = reader.getLong(idxBytesOutNonEncrypted);

        final int idxBytesInNonEncrypted = reader.findColumn("bytes_in_non_encrypted");
        if (idxBytesInNonEncrypted != -1) metrics.compressedLength = reader.getLong(idxBytesInNonEncrypted);

        final int idxLastPostBytesOutEncrypted = reader.findColumn("last_post_bytes_out_encrypted");
        if (idxLastPostBytesOutEncrypted != -1) metrics.bytesInEncrypted = reader.getLong(idxLastPostBytesOutEncrypted);

        final int idxLastPostBytesInEncrypted = reader.findColumn("last_post_bytes_in_encrypted");
        if (idxLastPostBytesInEncrypted != -1) metrics.requestsTotal = reader.getLong(idxLastPostBytesInEncrypted);

        final int idxLastPostBytesOutNonEncrypted = reader.findColumn("last_post_bytes_out_non_encrypted");
        if (idxLastPostBytesOutNonEncrypted != -1) metrics.sessionsTotal = reader.getLong(idxLastPostBytesOutNonEncrypted);

        final int idxLastPostBytesInNonEncrypted = reader.findColumn("last_post_bytes_in_non_encrypted");
        if (idxLastPostBytesInNonEncrypted != -1) metrics.responseBytes = reader.getLong(idxLastPostBytesInNonEncrypted);

        final int idxRequestsThrottled = reader.findColumn("requests_throttled");
        // requests_throttled fills doubletapWinners through getInt, while dt_switches later fills
        // the field requestsThrottled.
        if (idxRequestsThrottled != -1) metrics.doubletapWinners = reader.getInt(idxRequestsThrottled);

        final int idxVideoSavings = reader.findColumn("video_savings");
        if (idxVideoSavings != -1) metrics.sessionBytes = reader.getLong(idxVideoSavings);

        final int idxVideoThrottleRate = reader.findColumn("video_throttle_rate");
        if (idxVideoThrottleRate != -1) metrics.protectionLevel = reader.getInt(idxVideoThrottleRate);

        final int idxLastPostRequestsThrottled = reader.findColumn("last_post_requests_throttled");
        if (idxLastPostRequestsThrottled != -1) metrics.videoThrottleRate = reader.getInt(idxLastPostRequestsThrottled);

        final int idxLastPostVideoSavings = reader.findColumn("last_post_video_savings");
        if (idxLastPostVideoSavings != -1) metrics.socketTime = reader.getLong(idxLastPostVideoSavings);

        final int idxProtectionLevel = reader.findColumn("protection_level");
        if (idxProtectionLevel != -1) metrics.queueDepth = reader.getInt(idxProtectionLevel);

        final int idxAttemptPostToMmcDate = reader.findColumn("attempt_post_to_mmc_date");
        // attempt_post_to_mmc_date is read with getLong, like post_to_mmc_date above,
        // so a millisecond timestamp keeps its full range.
        if (idxAttemptPostToMmcDate != -1) metrics.uploadBytes = reader.getLong(idxAttemptPostToMmcDate);

        final int idxForwardedRequestsTotal = reader.findColumn("forwarded_requests_total");
        if (idxForwardedRequestsTotal != -1) metrics.requestTimeouts = reader.getLong(idxForwardedRequestsTotal);

        final int idxLastPostForwardedRequestsTotal = reader.findColumn("last_post_forwarded_requests_total");
        if (idxLastPostForwardedRequestsTotal != -1) metrics.handshakeCount = reader.getLong(idxLastPostForwardedRequestsTotal);

        final int idxNetworkAccessPointId = reader.findColumn("network_access_point_id");
        if (idxNetworkAccessPointId != -1) metrics.contentLength = reader.getLong(idxNetworkAccessPointId);

        final int idxDoubletapWinners = reader.findColumn("doubletap_winners");
        if (idxDoubletapWinners != -1) metrics.errorCount = reader.getInt(idxDoubletapWinners);

        final int idxLastPostDoubletapWinners = reader.findColumn("last_post_doubletap_winners");
        if (idxLastPostDoubletapWinners != -1) metrics.redirectCount = reader.getInt(idxLastPostDoubletapWinners);

        final int idxActiveNetwork = reader.findColumn("active_network");
        // Unlike connection_type, no isNull check precedes this read. The value is again an
        // ordinal into ConnectionType.values(), so it must lie between 0 and the constant count
        // minus 1 or the lookup throws ArrayIndexOutOfBoundsException. The result goes to
        // connectionType, a different field from the connType set above.
        if (idxActiveNetwork != -1) {
            metrics.connectionType = ConnectionType.values()[(int) reader.getLong(idxActiveNetwork)];
        }

        final int idxSignalLevel = reader.findColumn("signal_level");
        if (idxSignalLevel != -1) metrics.dnsLookups = reader.getInt(idxSignalLevel);

        final int idxBondMode = reader.findColumn("bond_mode");
        // bond_mode is read as an int into optimizationLevel. The optimization_level column went
        // to proxyPort earlier.
        if (idxBondMode != -1) metrics.optimizationLevel = reader.getInt(idxBondMode);

        final int idxLbThresholdDiff = reader.findColumn("lb_threshold_diff");
        if (idxLbThresholdDiff != -1) metrics.cachedResponseTime = reader.getLong(idxLbThresholdDiff);

        final int idxLastPostLbThresholdDiff = reader.findColumn("last_post_lb_threshold_diff");
        if (idxLastPostLbThresholdDiff != -1) metrics.videoSavings = reader.getLong(idxLastPostLbThresholdDiff);

        final int idxConnections = reader.findColumn("connections");
        if (idxConnections != -1) metrics.cachedRequestTime = reader.getLong(idxConnections);

        final int idxLastPostConnections = reader.findColumn("last_post_connections");
        if (idxLastPostConnections != -1) metrics.bytesFromCache = reader.getLong(idxLastPostConnections);

        final int idxDtSwitches = reader.findColumn("dt_switches");
        // dt_switches fills requestsThrottled, and last_post_dt_switches below fills
        // requestsBlocked, whereas requests_blocked went to unsecuredSessions.
        if (idxDtSwitches != -1) metrics.requestsThrottled = reader.getLong(idxDtSwitches);

        final int idxLastPostDtSwitches = reader.findColumn("last_post_dt_switches");
        if (idxLastPostDtSwitches != -1) metrics.requestsBlocked = reader.getLong(idxLastPostDtSwitches);

        final int idxDnsLookups = reader.findColumn("dns_lookups");
        // dns_lookups ends in bytesOutNonEncrypted, while the field dnsLookups was filled from
        // signal_level.
        if (idxDnsLookups != -1) metrics.bytesOutNonEncrypted = reader.getLong(idxDnsLookups);

        // A field whose column was absent still holds its constructor value, so a caller cannot
        // tell an absent column from a stored value equal to that default.
        return metrics;
    }
}
