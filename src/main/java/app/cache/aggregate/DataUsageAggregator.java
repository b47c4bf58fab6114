/*
 * Moves statistics gathered in memory by an AggregationRegistry into SQL-backed stores, kept as a
 * single enum instance whose public fields are assigned from outside before use. aggregateStats is
 * the entry point: it first rolls off rows older than the configured cut-off, then drains the
 * user/request, resource, open-connection and SSID-session maps, flushes the server quota and
 * finally runs the periodic cleanup in rolloffOldRows. Each drain copies a registry map under its
 * lock and clears it, then merges every key into the database by finding a matching row and either
 * accumulating into it or inserting a new one. Every DAO is flushed before it is read and closed
 * in a finally block, so each method opens and releases its own stores.
 */
package app.cache.aggregate;

import com.velledex.common.config.DataUsageAggregatorConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import f.g.q.j.database.DatabaseCommand;
import f.g.q.j.database.ReadWriteDb;
import f.g.q.j.database.ResponseStore;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.AccountFileStore;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.DomainStatisticSqlDao;
import app.agent.db.mapping.DomainStatisticDao;
import app.agent.db.mapping.ResourceStatisticSqlDao;
import app.cache.usage.QuotaTracker;
import app.cache.aggregate.stat.ConnectionKey;
import app.cache.aggregate.stat.AggregationRegistry;
import app.cache.aggregate.stat.RequestStatisticKey;
import app.cache.aggregate.stat.ResourceStatisticKey;
import app.cache.aggregate.stat.StatisticAggregate;
import app.device.identity.BlacklistStore;
import app.cache.manager.SsidSessionTracker;
import app.cache.stats2.ConnectionMetrics;
import app.cache.stats2.ConnectionStats;
import app.cache.stats2.ConnectionStatsView;
import app.cache.stats2.TimedName;
import app.cache.stats2.TimestampedId;
import app.cache.stats2.TransferRecord;
import app.console.DnsStatsTracker;
import app.logging.LoggerProvider;
import app.prefs.Diagnostics;
import app.prefs.TextUtils2;
import app.traffic.NetUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Aggregates statistics into persistent storage
 *
 */
public enum DataUsageAggregator
{
	/**
	 * The only instance; every caller shares its fields and therefore the same data sources and
	 * registry.
	 */
	INSTANCE;

	public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(DataUsageAggregator.class.getSimpleName());

	/**
	 * Chooses which key field becomes a user row's referrer domain; aggregateUserStats and
	 * findBrowserStat both read it and must apply the same rule, or stored rows will never be
	 * matched again.
	 */
	public static boolean useBrowserDomain = true;

	/**
	 * These collaborators are assigned from outside; the aggregate methods test most of them for
	 * null and skip their work, and shutdown clears most of them again.
	 */
	public SsidSessionTracker ssidSessionsTracker;
	public AggregationRegistry dataUsageIntermediateStorage = null;
	public IntermediateAggregator dataUsageAggregateIntermediate = null;
	public ReadWriteDb dailyBytesDataSource = null;
	public ResponseStore domainStatisticDataSource = null;
	public AccountFileStore trackedResourceDataSource = null;
	public AccountFileDao userStatisticDataSource = null;
	public AccountFileDao monthlyStatisticDataSource = null;
	public BlacklistStore blockedDomainsDAO = null;
	public GlobalConfig globalConfiguration = null;
	public QuotaTracker serverQuotaManager = null;
	/**
	 * Wall-clock time of the last post-processing run in rolloffOldRows; starting at zero makes
	 * the first call run it.
	 */
	public long lastPostProcessingMillis = 0l;
	/**
	 * Optional sink for request and blocked counts; null unless assigned from outside.
	 */
	public DnsStatsTracker domainTracker;

	/**
	 * Leaves domainTracker unset, so aggregateUserStats skips the DNS counters until a tracker is
	 * assigned.
	 */
	DataUsageAggregator() {
		new AtomicInteger();
		domainTracker = null;
	}

	/**
	 * Runs one full pass and returns four counts in the order user/request keys, resource keys,
	 * open-connection keys, SSID sessions. globalConfiguration must be set, because it is read
	 * before any null check.
	 */
	public int[] aggregateStats() {
		// Cleanup the Data Usage DB before adding to it
		if (!globalConfiguration.getDataUsageAggregatorConfig().isUnlimited()) {
			// Rows dated from zero up to this instant are handed to the rolloff tasks below; the
			// step is skipped entirely when the config reports an unlimited history.
			long minDate = globalConfiguration.getDataUsageAggregatorConfig().getAggregationCutOffDateMillis();

			// Reading the field into a local once means the whole block, including the finally
			// close, works on the same object even if shutdown nulls the field meanwhile.
			AccountFileDao userStatDS = userStatisticDataSource;
			if (userStatDS != null) {
				try {
					userStatDS.flush();
					List<ConnectionStatsView> list = userStatDS.getStatsInRange(0L, minDate);
					// The rolloff task receives the rows read just before it and runs inside the
					// store's transaction, so its changes are applied together or not at all.
					userStatDS.runInTransaction(new StatisticRolloffTask(this, list, userStatDS));
				} catch (SQLException e) {
					LOG.warn("RolloffStats failed: userStatDataSource: {}", e);
				} finally {
					userStatDS.close();
				}
			}

			// Same rolloff sequence as for the user store: flush, read old rows, run the task,
			// close in finally.
			AccountFileDao monthlyStatDS = monthlyStatisticDataSource;
			if (monthlyStatDS != null) {
				try {
					monthlyStatDS.flush();
					List<ConnectionStatsView> list = monthlyStatDS.getStatsInRange(0L, minDate);
					monthlyStatDS.runInTransaction(new StatisticRolloffTask(this, list, monthlyStatDS));
				} catch (SQLException e) {
					LOG.warn("RolloffStats failed: monthlyStatisticDataSource: {}", e);
				} finally {
					monthlyStatDS.close();
				}
			}

			// The daily-bytes store works on row ids and timestamps instead of stat views, so it
			// goes through the SQL DAO casts and executes the task on the raw connection.
			ReadWriteDb dailyBytesDS = dailyBytesDataSource;
			if (dailyBytesDS != null) {
				try {
					((AbstractSqlDao) dailyBytesDS).flush();
					List<TimestampedId> actual = ((DomainStatisticSqlDao) dailyBytesDataSource).findIdsInRange(0L, minDate);
					((AbstractSqlDao) dailyBytesDataSource).connection.execute(new CachedBytesRolloffTask(this, actual));
				} catch (SQLException e) {
					LOG.warn("RolloffStats failed: dailyDomainCachedBytesDataSource: {}", e);
				} finally {
					((AbstractSqlDao) dailyBytesDS).close();
				}
			}
		}

		// Counts stay zero for any stage that has not run, so a failure partway leaves the earlier
		// stages' counts in the result.
		int[] retVal = new int[] { 0, 0, 0, 0 };

		try {
			// Order matters here: user aggregation drains the registry's request stats first, and
			// the resource and open-connection stages drain their own maps.
			retVal[0] = aggregateUserStats();
			retVal[1] = aggregateResourceStats();
			retVal[2] = aggregateRequestStats();
			retVal[3] = aggregateSsidSessions();
			
			// Quota flushing is optional: a missing tracker is only logged and the pass continues.
			if(serverQuotaManager == null) {
					LOG.error("QuotaTracker not configured");
			} else{
				try {
					LOG.debug("Flushing Server Quota to database");
					serverQuotaManager.flush();
				} catch (SQLException e) {
					LOG.warn("Error updating Server Quota in DB", e);
				}
			}

			// Cleanup
			rolloffOldRows();
		} catch (Throwable e) {
			// Any error, including an Error, is caught so the caller still gets the partial
			// counts; for example a failure in aggregateResourceStats returns the user count
			// followed by three zeros.
			LOG.error("Unexpected error aggregating stats: cnt={}" + Arrays.toString(retVal), e);

			// Only in diagnostics mode is a RuntimeException rethrown; in every other case the
			// pass ends quietly after logging.
			if (Diagnostics.debugEnabled && e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
		}

		return retVal;
	}

	/**
	 * Writes open-connection counts and durations per request key into the domain statistic store,
	 * returning the number of keys processed.
	 */
	public final int aggregateRequestStats() {
		ResponseStore dataSource = this.domainStatisticDataSource;
		if (dataSource == null) {
			LOG.warn("Data sources not configured, skipping processing");
			return 0;
		}
		AggregationRegistry intermediateStorage = this.dataUsageIntermediateStorage;
		if (intermediateStorage == null) {
			LOG.warn("No AggregationRegistry configured, skipping processing");
			return 0;
		}

		// Entries are copied under the registry lock and the shared map cleared before any
		// database work, so stats recorded during the writes stay in the registry for the next
		// pass.
		Map<RequestStatisticKey, List<StatisticAggregate>> items = new HashMap<RequestStatisticKey, List<StatisticAggregate>>();
		AggregationRegistry s2 = intermediateStorage;
		synchronized (s2.deferredRequestStats) {
			for (RequestStatisticKey key : s2.deferredRequestStats.keySet()) {
				items.put(key, s2.deferredRequestStats.get(key));
			}
			s2.deferredRequestStats.clear();
		}

		LOG.info("OpenConnectionStats - Got {} entries", items.size());

		// Merge in request stats
		int cnt = 0;
		ResponseStore source = this.domainStatisticDataSource;
		try {
			((AbstractSqlDao) source).flush();
			for (RequestStatisticKey k : items.keySet()) {
				++cnt;
				LOG.warn("RequestStatisticAggregateKey values={}", k.toString());

				// Each key field goes into the same row field that findRequestStat compares, so a
				// later pass finds this row again; a change here must be mirrored there.
				ConnectionMetrics stat = new ConnectionMetrics();
				stat.statSource = k.domain;
				stat.referrerDomain = k.statSource;
				stat.userAgent = k.statSourceName;
				stat.cacheEnabled = k.tunnelled;
				stat.serverRegion = k.operatingMode;
				stat.secure = k.domainCached;
				stat.connType = k.connectionType;
				stat.serverHost = k.connectionSubType;
				stat.proxyPort = k.optimizationLevel;
				stat.protectionId = k.serverRegionHost;
				stat.contentLength = k.networkAccessPointId;
				stat.connectionType = k.activeNetwork;
				stat.dnsLookups = k.signalLevel;
				stat.cdnCount = k.getServerRegionPort();
				stat.setQueueDepth(k.getVideoThrottleRate());
				stat.setProtectionLevel(k.getProtectionLevel());
				stat.setOptimizationLevel(k.getBondMode());
				// The open connections' counts and durations are summed into the unsecuredWifi
				// (open_connections_count) and totalRequests (open_connections_duration) fields.
				for (StatisticAggregate agg : items.get(k)) {
					stat.unsecuredWifi += agg.hitCount;
					stat.totalRequests += agg.totalDuration;
				}
				try {
					DomainStatisticDao dao = (DomainStatisticDao) source;
					// Looks up the rows for this domain and picks the one matching every key
					// field; only then is a new row started with the current time.
					ConnectionMetrics existing = findRequestStat(dao.getByDomain(k.domain), k);
					if (existing == null) {
						stat.startTime = new Date().getTime();
						dao.insertStatistic(stat);
					} else {
						// accumulate adds the new counts into the stored row, keeping its identity
						// fields and start time.
						accumulate(existing, stat);
						dao.updateStatistic(existing);
					}
				} catch (SQLException e) {
					LOG.error("Database error", e);
				}
			}
		} catch (SQLException e) {
			LOG.error("Error opening database", e);
		} finally {
			((AbstractSqlDao) source).close();
		}
		return cnt;
	}

	/**
	 * Merges drained request aggregates into per-month user rows, per-domain request rows and
	 * daily cached-byte totals, after optionally rolling old user rows into monthly rows. Returns
	 * the number of request keys handled.
	 */
	public final int aggregateUserStats() {
		ResponseStore s1 = this.domainStatisticDataSource;
		if (s1 == null || dailyBytesDataSource == null || userStatisticDataSource == null || monthlyStatisticDataSource == null) {
			LOG.warn("Data sources not configured, skipping processing");
			return 0;
		}
		AggregationRegistry s2 = dataUsageIntermediateStorage;
		if (s2 == null) {
			LOG.warn("No AggregationRegistry configured, skipping processing");
			return 0;
		}
		
		// The registry returns and clears its pending request map, so every aggregate is processed
		// exactly once by this pass.
		Map<RequestStatisticKey, List<StatisticAggregate>> items = s2.drainRequestStats();

		LOG.info("RequestStats - Got {} entries", items.size());

		// Merge in Request + User Stats
		int cnt = 0;
		ResponseStore ds1 = this.domainStatisticDataSource;
		ReadWriteDb dailyDomainDataSource = dailyBytesDataSource;
		final AccountFileDao userStatisticDataSource = this.userStatisticDataSource;
		final AccountFileDao monthlyStatisticDataSource = this.monthlyStatisticDataSource;
		GlobalConfig config = MoboConfigInstance.get().getGlobal();
		int daysCutoff = config.getDataUsageAggregatorConfig().getDataCollectionDurationDays();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -daysCutoff);
		try {
			((AbstractSqlDao) ds1).flush();
			((AbstractSqlDao) dailyDomainDataSource).flush();
			monthlyStatisticDataSource.flush();
			userStatisticDataSource.flush();
			// The monthly rollup below runs only when the monthly store reports isReadOnly as
			// true.
			boolean monthlyRollup = monthlyStatisticDataSource.isReadOnly();

			if (monthlyRollup) {
				boolean rollupError = false;
				try {
					// Cut-off is the current time shifted back by the configured number of weeks;
					// user rows older than it are folded into monthly rows.
					long cutoff = NetUtils.buildTimeMillis(null, null, -globalConfiguration.getUserStatisticsWeeks(), null, 0, 0, 0, 0);
					final List<ConnectionStatsView> createValues = new ArrayList<ConnectionStatsView>();
					final List<ConnectionStatsView> deleteValues = new ArrayList<ConnectionStatsView>();
					List<ConnectionStatsView> oldUserStats = userStatisticDataSource.getStatsInRange(0L, cutoff);
					List<ConnectionStatsView> monthlyList = monthlyStatisticDataSource.getAllStats();
					Iterator<ConnectionStatsView> iter = oldUserStats.iterator();
					// Each old user row is matched first against stored monthly rows, then against
					// rows already queued in this loop, so several user rows of one month collapse
					// into one monthly row.
					while (iter.hasNext()) {
						ConnectionStatsView stat = iter.next();
						Date date = new Date(stat.getDate());
						ConnectionStatsView monthlyStat = null;
						if (monthlyList != null) {
							monthlyStat = findMonthlyStat(stat, date, monthlyList);
						}
						if (monthlyStat == null) {
							monthlyStat = findMonthlyStat(stat, date, createValues);
						}
						if (monthlyStat != null) {
							monthlyStat.addBytesFromCache(stat.getBytesFromCache());
							monthlyStat.addBytesTotal(stat.getBytesTotal());
							monthlyStat.addCachedRequestTime(stat.getCachedRequestTime());
							monthlyStat.addNoncachedRequestTime(stat.getNoncachedRequestTime());
							monthlyStat.addOriginalContentLength(stat.getOriginalContentLength());
							monthlyStat.addBytesInEncrypted(stat.getBytesInEncrypted());
							monthlyStat.addBytesOutEncrypted(stat.getBytesOutEncrypted());
							monthlyStat.addBytesInNonEncrypted(stat.getBytesInNonEncrypted());
							monthlyStat.addBytesOutNonEncrypted(stat.getBytesOutNonEncrypted());
							monthlyStat.addVideoSavings(stat.getVideoSavings());
							monthlyStat.addRequestsThrottled(stat.getRequestsThrottled());
							monthlyStat.addDoubletapWinners(stat.getDoubletapWinners());
							monthlyStat.addRequests(stat.getRequests());
							monthlyStat.addRequestsBlocked(stat.getRequestsBlocked());
							monthlyStat.addCompressedContentLength(stat.getCompressedContentLength());
							// Queued monthly rows are written and the source user rows deleted
							// together in the transaction below, not one by one.
							createValues.add(monthlyStat);
							deleteValues.add(stat);
						} else {
							try {
								// With no matching month the user row is inserted as a new monthly
								// row at once and added to monthlyList so later rows of that month
								// accumulate into it.
								ConnectionStatsView newMonthlyStat = monthlyStatisticDataSource.insert(stat);
								deleteValues.add(stat);
								monthlyList.add(newMonthlyStat);
							} catch (SQLException e) {
								LOG.error("Database error inserting monthly stat row", e);
								rollupError = true;
							}
						}
					}
					// Write the rolled-up monthly rows and delete the user rows they replace
					monthlyStatisticDataSource.runInTransaction(new DatabaseCommand() {
						@Override
						public void execute() throws SQLException {
							for (ConnectionStatsView monthlyStat : createValues) {
								String sql = monthlyStatisticDataSource.buildUpdateQuery(monthlyStat);
								monthlyStatisticDataSource.execSql(sql);
							}
							for (ConnectionStatsView userStat : deleteValues) {
								String sql = userStatisticDataSource.getStringById(userStat.getId());
								userStatisticDataSource.execSql(sql);
							}
						}
					});
				} catch (SQLException e) {
					LOG.error("Monthly Database error, transactions", e);
					rollupError = true;
				} finally {
					// Both sources are rolled back whenever any insert or the transaction failed.
					// A failed transaction is already undone by runInTransaction; the inserts made
					// directly in the loop above were committed as they ran.
					if (rollupError) {
						monthlyStatisticDataSource.rollback();
						userStatisticDataSource.rollback();
					}
				}
			}

			// timeStamps sums cached bytes per domain, timestamp, network and mode; userStats and
			// requestStats cache rows fetched earlier in this pass so later keys reuse them
			// instead of querying again.
			Map<ConnectionKey, Long> timeStamps = new HashMap<ConnectionKey, Long>();
			Map<String, List<ConnectionStatsView>> userStats = new HashMap<String, List<ConnectionStatsView>>();
			Map<String, List<ConnectionMetrics>> requestStats = new HashMap<String, List<ConnectionMetrics>>();
			for (RequestStatisticKey key : items.keySet()) {
				++cnt;
				if (LOG.isDebugEnabled()) {
					LOG.debug("Aggregating: domain={} src={} networkAccessPointId={}", key.getDomain(), key.getStatSource(), Long.valueOf(key.getNetworkAccessPointId()));
				}
				// requestStat carries the identity fields that findRequestStat compares, while
				// userStat carries those that findBrowserStat compares.
				ConnectionMetrics requestStat = new ConnectionMetrics();
				requestStat.setStatSource(key.getDomain());
				requestStat.setReferrerDomain(key.getStatSource());
				requestStat.setUserAgent(key.getStatSourceName());
				requestStat.setDnsLookups(key.getSignalLevel());
				requestStat.setSecure(key.isDomainCached());
				requestStat.setCacheEnabled(key.isTunnelled());
				requestStat.setConnectionType(key.getActiveNetwork());
				requestStat.setServerRegion(key.getOperatingMode());
				requestStat.setConnType(key.getConnectionType());
				requestStat.setProtectionId(key.getServerRegionHost());
				requestStat.cdnCount = key.getServerRegionPort();
				requestStat.setQueueDepth(key.getVideoThrottleRate());
				requestStat.setServerHost(key.getConnectionSubType());

				requestStat.setContentLength(key.getNetworkAccessPointId());
				requestStat.setProxyPort(key.getOptimizationLevel());
				requestStat.setOptimizationLevel(key.getBondMode());
				requestStat.setProtectionLevel(key.getProtectionLevel());

				ConnectionStats userStat = new ConnectionStats();
				userStat.setStatSource(key.getStatSource());
				// For a browser app the referer domain names the row; for other apps the source
				// name does; with useBrowserDomain off the referer domain is always used.
				if (useBrowserDomain) {
					if (globalConfiguration != null && globalConfiguration.isBrowserApp(key.getStatSource())) {
						userStat.setReferrerDomain(key.getRefererDomain());
					} else {
						userStat.setReferrerDomain(key.getStatSourceName());
					}
				} else {
					userStat.setReferrerDomain(key.getRefererDomain());
				}
				userStat.setDate(key.getTimestamp());

				userStat.setActiveNetwork(key.getActiveNetwork());
				userStat.setServerRegionHost(key.getServerRegionHost());
				userStat.setServerRegionPort(key.getServerRegionPort());
				userStat.setConnType(key.getConnectionType());
				userStat.setVideoThrottleRate(key.getVideoThrottleRate());
				userStat.setConnectionSubType(key.getConnectionSubType());
				userStat.setOptimizationLevel(key.getOptimizationLevel());

				for (StatisticAggregate requestAgg : items.get(key)) {
					// Bytes from cache count both directions: bytes in plus bytes out served from
					// the cache.
					long totalBytes = requestAgg.getChunkedBytes() + requestAgg.getBytesOut();
					userStat.addBytesFromCache(totalBytes);
					// Total bytes add both cached directions to both network directions, so bytes
					// from cache are always a part of the total.
					userStat.addBytesTotal(requestAgg.getChunkedBytes() + requestAgg.getBytesOut() + requestAgg.getTotalBytes() + requestAgg.getBytesIn());
					userStat.addCachedRequestTime(requestAgg.getFirstByteTime());
					userStat.addNoncachedRequestTime(requestAgg.getVideoBytes());
					userStat.addOriginalContentLength(requestAgg.getMaxRate());
					userStat.addBytesInEncrypted(requestAgg.getProtectedBytes());
					userStat.addBytesOutEncrypted(requestAgg.getBondBytes());
					userStat.addBytesInNonEncrypted(requestAgg.getConnectionBytes());
					userStat.addBytesOutNonEncrypted(requestAgg.getLatency());
					userStat.addVideoSavings(requestAgg.getNetworkAccessBytes());
					userStat.addRequestsThrottled(requestAgg.getSignalLevel());
					userStat.addDoubletapWinners(requestAgg.getBondCount());
					userStat.addRequests(requestAgg.getHitCount());
					userStat.addRequestsBlocked(requestAgg.getVideoCount());
					userStat.addSecuredWifiSessions(requestAgg.getTunnelCount());
					userStat.addUnsecuredWifiSessions(requestAgg.getActiveBytes());
					userStat.addUncompressedBytes(requestAgg.getNetworkBytes()); // uncompressed
					userStat.addCompressedContentLength(requestAgg.getRateSum());// compressed
					requestStat.addNetworkTime(requestAgg.getTotalBytes() + requestAgg.getChunkedBytes());
					requestStat.bytesOutTotal += requestAgg.getBytesIn() + requestAgg.getBytesOut();
					requestStat.addCachedRequests(requestAgg.getBytesOut());
					requestStat.cacheBytes += requestAgg.getChunkedBytes();

					// Aggregates under different request keys that share domain, timestamp,
					// network and mode land on the same entry; for example chunked bytes of 100
					// and 250 give 350 in the single daily row inserted after the loop.
					ConnectionKey csk = new ConnectionKey(key.getDomain(), key.getTimestamp(), key.getActiveNetwork(), key.getOperatingMode());
					Long lastCount = timeStamps.get(csk);
					if (lastCount == null) {
						lastCount = 0l;
					}
					timeStamps.put(csk, lastCount + requestAgg.getChunkedBytes());

					requestStat.addSecuredSessions(requestAgg.getHitCount());
					requestStat.addUnsecuredSessions(requestAgg.getVideoCount());
					// Cacheable and chunked keys add extra counts; other keys leave those counters
					// at zero for this aggregate.
					if (key.isCacheable()) {
						requestStat.requestsCompleted += requestAgg.getTotalBytes() + requestAgg.getChunkedBytes();
						requestStat.addBytesInCache(requestAgg.getBytesIn() + requestAgg.getBytesOut());
						requestStat.addRequests(requestAgg.getHitCount());
					}
					requestStat.addCachedBytesTotal(requestAgg.getCacheHitCount());
					if (key.isChunked()) {
						requestStat.securedWifi += requestAgg.getHitCount();
						requestStat.addSavedBytes(requestAgg.getTotalBytes());
					}

					requestStat.addNetworkBytes(requestAgg.getSecureCount());
					requestStat.addBytesOutSecured(requestAgg.getVideoBytes());
					requestStat.addSecuredWifiSessions(requestAgg.getFirstByteTime());
					requestStat.redirectTime += requestAgg.getMaxRate();
					requestStat.addBytesInNonEncrypted(requestAgg.getProtectedBytes());
					requestStat.addCachedResponseTime(requestAgg.getSignalCount());
					requestStat.addCachedRequestTime(requestAgg.getProtectedCount());
					requestStat.requestsThrottled += requestAgg.getCacheableCount();
					requestStat.addBytesTotal(requestAgg.getBondBytes());
					requestStat.addCompressedLength(requestAgg.getConnectionBytes());
					requestStat.addNoncachedRequestTime(requestAgg.getLatency());
					requestStat.addEffectiveBytes(requestAgg.getNetworkAccessBytes());
					requestStat.addDoubletapWinners(requestAgg.getSignalLevel());
					requestStat.addErrorCount(requestAgg.getBondCount());
					requestStat.addBytesOutNonEncrypted(requestAgg.getNetworkBytes()); // uncompressed
					requestStat.blockedRequests += requestAgg.getStatusCount();
					requestStat.addOriginalBytes(requestAgg.getSlowCount());
					requestStat.requestTimeouts += requestAgg.getRefererCount();
					requestStat.addCacheBytes(requestAgg.getRateSum());
					// The tracker read into a local decides whether both counters are sent.
					DnsStatsTracker tracker = this.domainTracker;
					if (tracker != null) {
						tracker.addRequests(requestAgg.getHitCount());
						this.domainTracker.addBlockedCount(requestAgg.getVideoCount());
					}
				}
				// An empty string replaces a null referrer so it can serve as the cache map key
				// and as a lookup value for the store.
				if (userStat.getReferrerDomain() == null) {
					userStat.setReferrerDomain("");
				}
				// Both merges use the per-pass caches, so rows inserted for an earlier key are
				// found and updated instead of inserted twice.
				mergeUserStat(key, userStat, userStatisticDataSource, userStats);
				mergeRequestStat(key, requestStat, ds1, requestStats);
			}

			// Daily totals are inserted only once all keys have been summed; a failed insert is
			// logged and the remaining entries are still written.
			for (ConnectionKey csk : timeStamps.keySet()) {
				try {
					((DomainStatisticSqlDao) dailyDomainDataSource).insert(csk.getName(), csk.getTimestamp(), timeStamps.get(csk), csk.getConnectionType());
				} catch (SQLException e) {
					LOG.error("Database error", e);
				}
			}

		} catch (SQLException e) {
			LOG.error("Error opening database", e);
		} catch (Throwable t) {
			LOG.error("Unexpected error during aggregation", t);
			// As in aggregateStats, a RuntimeException escapes only in debug mode; SQL errors are
			// always just logged.
			if (Diagnostics.isDebug() && t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
		} finally {
			((AbstractSqlDao) ds1).close();
			((AbstractSqlDao) dailyDomainDataSource).close();
			// Every store is closed even when the pass failed, releasing what the flushes opened.
			userStatisticDataSource.close();
			monthlyStatisticDataSource.close();
		}
		return cnt;
	}

	/**
	 * Adds resource aggregates per domain and referer to the tracked resource store and returns
	 * the number of keys processed.
	 */
	public final int aggregateResourceStats() {
		if (trackedResourceDataSource == null) {
			LOG.warn("No AccountFileStore configured, skipping processing");
			return 0;
		}

		AggregationRegistry intermediateStorage = this.dataUsageIntermediateStorage;
		if (intermediateStorage == null) {
			LOG.warn("No AggregationRegistry configured, skipping processing");
			return 0;
		}

		// Copied and cleared under the registry lock for the same reason as the request stats:
		// additions made during the writes wait for the next pass.
		Map<ResourceStatisticKey, List<StatisticAggregate>> items = new HashMap<ResourceStatisticKey, List<StatisticAggregate>>();
		AggregationRegistry s1 = intermediateStorage;
		synchronized (s1.resourceStats) {
			for (ResourceStatisticKey key : s1.resourceStats.keySet()) {
				items.put(key, s1.resourceStats.get(key));
			}
			s1.resourceStats.clear();
		}

		LOG.info("ResourceStats - Got {} entries", items.size());
		int cnt = 0;
		AccountFileStore s2 = this.trackedResourceDataSource;
		try {
			((AbstractSqlDao) s2).flush();
			for (ResourceStatisticKey key : items.keySet()) {
				++cnt;
				String domain = key.domain;
				String refererDomain = key.refererDomain;
				long resTimeStamp = key.timestamp;

				List<StatisticAggregate> requestAgg = items.get(key);

				long totalCompressedBytes = 0, totalUncompressedBytes = 0;
				int hits = 0;

				// hits counts aggregate entries, not their hit counters; three entries with
				// compressed sizes 10, 20 and 30 give hits 3 and 60 compressed bytes.
				for (StatisticAggregate stats : requestAgg) {
					hits++;
					totalCompressedBytes += stats.totalBytes + stats.chunkedBytes;
					totalUncompressedBytes += stats.bytesIn + stats.bytesOut;
				}
				try {
					ResourceStatisticSqlDao dataSource = (ResourceStatisticSqlDao) s2;
					TransferRecord resource = dataSource.findByDomainAndResource(key.domain, key.refererDomain);
					if (resource == null) {
						// New rows take the latest key timestamp; existing rows get their counters
						// increased and that timestamp stored as the last access.
						dataSource.insert(domain, refererDomain, hits, totalCompressedBytes, totalUncompressedBytes, resTimeStamp);
					} else {
						resource.bytesSent += totalCompressedBytes;
						resource.bytesReceived += totalUncompressedBytes;
						resource.status += hits;
						resource.durationMillis = resTimeStamp;
						// The row is written back by its url and method, with status holding the
						// running hit total.
						dataSource.update(resource.url, resource.method, resource.status, resource.bytesSent, resource.bytesReceived, resTimeStamp);
					}
				} catch (SQLException e) {
					LOG.error("Database error", e);
				}
			}
		} catch (SQLException e) {
			LOG.error("Error opening database", e);
		} finally {
			((AbstractSqlDao) s2).close();
		}
		return cnt;
	}

	/**
	 * Posts SSID sessions older than the cut-off, then fixes up every queued session plus the
	 * pending one and returns the summed fixup counts; with no tracker the result is zero.
	 */
	public final int aggregateSsidSessions() {
		SsidSessionTracker ssidSessionTracker = ssidSessionsTracker;
		int cnt = 0;
		if (ssidSessionTracker != null) {
			SsidSessionTracker s1 = (SsidSessionTracker) ssidSessionTracker;
			DataUsageAggregatorConfig config = MoboConfigInstance.get().getGlobal().getDataUsageAggregatorConfig();
			if (!config.isUnlimited()) {
				try {
					s1.postSessionsBefore(config.getAggregationCutOffDateMillis());
				} catch (SQLException e) {
					SsidSessionTracker.LOG.warn("RolloffStats failed: SsidSessionTracker");
				}
			}

			ArrayList<SsidSessionTracker.SessionState> items = new ArrayList<SsidSessionTracker.SessionState>();

			// Entries are moved out under the tracker's lock so new sessions can be queued while
			// the fixups run.
			synchronized (s1.lock) {
				items.addAll(s1.ssidEntries);
				s1.ssidEntries.clear();
			}
			for (SsidSessionTracker.SessionState state : items) {
				cnt += s1.fixupSessions(state);
			}
			cnt += s1.fixupSessions(s1.pending);
		}
		return cnt;
	}

	/**
	 * Adds each listed counter of delta into existing and returns existing; identity fields,
	 * startTime and any counter not named here keep the stored values, so a new counter field
	 * needs a line here to survive updates.
	 */
	public final ConnectionMetrics accumulate(ConnectionMetrics existing, ConnectionMetrics delta) {
		existing.networkTime += delta.networkTime;
		existing.requestsCompleted += delta.requestsCompleted;
		existing.bytesOutTotal += delta.bytesOutTotal;
		existing.bytesInCache += delta.bytesInCache;
		existing.cachedRequests += delta.cachedRequests;
		existing.cacheBytes += delta.cacheBytes;
		existing.securedSessions += delta.securedSessions;
		existing.requests += delta.requests;
		existing.blockedRequests += delta.blockedRequests;
		existing.securedWifi += delta.securedWifi;
		existing.savedBytes += delta.savedBytes;
		existing.unsecuredWifi += delta.unsecuredWifi;
		existing.totalRequests += delta.totalRequests;
		existing.cachedBytesTotal += delta.cachedBytesTotal;
		existing.bytesOutSecured += delta.bytesOutSecured;
		existing.securedWifiSessions += delta.securedWifiSessions;
		existing.redirectTime += delta.redirectTime;
		existing.cachedBytes += delta.cachedBytes;
		existing.networkBytes += delta.networkBytes;
		existing.requestTimeouts += delta.requestTimeouts;
		existing.originalBytes += delta.originalBytes;
		existing.bytesInNonEncrypted += delta.bytesInNonEncrypted;
		existing.bytesTotal += delta.bytesTotal;
		existing.compressedLength += delta.compressedLength;
		existing.noncachedRequestTime += delta.noncachedRequestTime;
		existing.doubletapWinners += delta.doubletapWinners;
		existing.sessionBytes += delta.sessionBytes;
		existing.errorCount += delta.errorCount;
		existing.cachedResponseTime += delta.cachedResponseTime;
		existing.cachedRequestTime += delta.cachedRequestTime;
		existing.requestsThrottled += delta.requestsThrottled;
		existing.bytesOutNonEncrypted += delta.bytesOutNonEncrypted;
		existing.unsecuredSessions += delta.unsecuredSessions;
		return existing;
	}

	/**
	 * Adds the counters of v into userStat and returns userStat; v must be a ConnectionStats or
	 * the cast fails. mergeUserStat passes the stored row first, so the stored row accumulates the
	 * new counts.
	 */
	public final ConnectionStats copyUserStat(ConnectionStats userStat, ConnectionStatsView v) {
		ConnectionStats stat = (ConnectionStats) v;
		userStat.addBytesFromCache(stat.bytesFromCache);
		userStat.addBytesTotal(stat.bytesTotal);

		userStat.addCachedRequestTime(stat.cachedRequestTime);
		userStat.addNoncachedRequestTime(stat.noncachedRequestTime);
		userStat.addOriginalContentLength(stat.originalContentLength);
		userStat.addBytesInEncrypted(stat.bytesInEncrypted);

		userStat.addBytesOutEncrypted(stat.bytesOutEncrypted);
		userStat.addBytesInNonEncrypted(stat.bytesInNonEncrypted);
		userStat.addBytesOutNonEncrypted(stat.bytesOutNonEncrypted);
		userStat.addVideoSavings(stat.videoSavings);

		userStat.addRequestsThrottled(stat.requestsThrottled);
		userStat.addDoubletapWinners(stat.doubletapWinners);
		userStat.securedWifiSessions += stat.securedWifiSessions;
		userStat.unsecuredWifiSessions += stat.unsecuredWifiSessions;

		userStat.addCompressedContentLength(stat.compressedContentLength);
		userStat.addRequestsBlocked(stat.requestsBlocked);

		return userStat;
	}

	/**
	 * Finds the stored user row for a key, choosing the referrer value by the same rule as
	 * aggregateUserStats. A match needs the row date to equal both the current day key and the key
	 * timestamp.
	 */
	public final ConnectionStats findBrowserStat(List<? extends ConnectionStatsView> userStatList, RequestStatisticKey key) {
		try {
			for (Iterator<? extends ConnectionStatsView> iter = userStatList.iterator(); iter.hasNext();) {
				ConnectionStatsView stat = iter.next();
				try {
					ConnectionStats userStat = (ConnectionStats) stat;
					String domain = null;
					if (useBrowserDomain) {
						if (globalConfiguration != null && globalConfiguration.isBrowserApp(key.statSource)) {
							domain = key.refererDomain;
						} else {
							domain = key.statSourceName;
						}
					} else {
						domain = key.refererDomain;
					}

					if (TextUtils2.stringsEqual(userStat.referrerDomain, domain, true) &&
							TextUtils2.stringsEqual(userStat.statSource, key.statSource, true) &&
							userStat.connType == key.connectionType &&
							userStat.date == currentMonthKey() &&
							userStat.optimizationLevel == key.optimizationLevel &&
							TextUtils2.stringsEqual(userStat.serverRegionHost, key.serverRegionHost, true) &&
							userStat.serverRegionPort == key.serverRegionPort &&
							userStat.date == key.timestamp &&
							userStat.videoThrottleRate == key.videoThrottleRate &&
							userStat.activeNetwork == key.activeNetwork) {
						return userStat;
					}
				} catch (RuntimeException e) {
					// A runtime error on any row ends the search with null, so mergeUserStat
					// treats the key as unmatched and inserts a new row.
					LOG.error("Unexpected error finding browser stat, key: " + key + " row: " + stat, e);
					return null;
				}
			}
			return null;
		} catch (RuntimeException e) {
			LOG.error("Unexpected error finding browser stat", e);
		}
		return null;
	}

	/**
	 * Matches on the same field pairs that aggregateUserStats fills in. Returns the first match, or
	 * null.
	 */
	public final ConnectionMetrics findRequestStat(List<ConnectionMetrics> list, RequestStatisticKey s) {
		for (ConnectionMetrics r : list) {
			if (TextUtils2.stringsEqual(r.statSource, s.domain, true) &&
					TextUtils2.stringsEqual(r.referrerDomain, s.statSource, true) &&
					r.cacheEnabled == s.tunnelled &&
					TextUtils2.stringsEqual(r.serverRegion, s.operatingMode, true) &&
					r.secure == s.domainCached &&
					r.connType == s.connectionType &&
					r.proxyPort == s.optimizationLevel &&
					TextUtils2.stringsEqual(r.protectionId, s.serverRegionHost, true) &&
					r.cdnCount == s.serverRegionPort &&
					r.protectionLevel == s.protectionLevel &&
					TextUtils2.stringsEqual(r.serverHost, s.connectionSubType, true) &&
					r.queueDepth == s.videoThrottleRate &&
					r.contentLength == s.networkAccessPointId &&
					r.connectionType == s.activeNetwork &&
					r.dnsLookups == s.signalLevel &&
					r.optimizationLevel == s.bondMode) {

				return r;
			}
		}
		return null;
	}

	/**
	 * Matches on calendar month and year in the default time zone plus the identity fields; rows
	 * from the 3rd and the 28th of the same month and year match, the same month of different
	 * years does not.
	 */
	public final ConnectionStatsView findMonthlyStat(ConnectionStatsView stat, Date date, List<? extends ConnectionStatsView> monthlyList) {
		Calendar calDate = Calendar.getInstance();
		Calendar calMonthly = Calendar.getInstance();

		calDate.setTime(date);

		for (Iterator<? extends ConnectionStatsView> iter = monthlyList.iterator(); iter.hasNext();) {
			ConnectionStatsView monthlyStat = iter.next();
			calMonthly.setTimeInMillis(monthlyStat.getDate());

			if (calDate.get(Calendar.MONTH) == calMonthly.get(Calendar.MONTH) &&
					calDate.get(Calendar.YEAR) == calMonthly.get(Calendar.YEAR) &&
					TextUtils2.stringsEqual(stat.getReferrerDomain(), monthlyStat.getReferrerDomain(), true) &&
					TextUtils2.stringsEqual(stat.getStatSource(), monthlyStat.getStatSource(), true) &&
					stat.getConnType() == monthlyStat.getConnType() &&
					stat.getActiveNetwork() == monthlyStat.getActiveNetwork() &&
					TextUtils2.stringsEqual(stat.getServerRegionHost(), monthlyStat.getServerRegionHost(), true) &&
					stat.getServerRegionPort() == monthlyStat.getServerRegionPort()) {
				return monthlyStat;
			}
		}
		return null;
	}

	/**
	 * Returns the per-access-point totals, capped at the configured top-site limit, or an empty
	 * list when a store or config is missing or the query yields null; SQL errors propagate to the
	 * caller after the store is closed.
	 */
	public List<TimedName> getTopSites2() throws SQLException {
		ResponseStore dataSource = this.domainStatisticDataSource;
		if (dataSource == null) {
			LOG.warn("ResponseStore not configured, skipping processing");
			return new LinkedList<TimedName>();
		}
		if (globalConfiguration == null) {
			LOG.warn("GlobalConfig not configured, skipping processing");
			return new LinkedList<TimedName>();
		}

		List<TimedName> topSites = null;
		try {
			((AbstractSqlDao) dataSource).flush();
			int topSiteMax = globalConfiguration.getDataUsageResourceTrackingTopSiteLimit();
			topSites = ((DomainStatisticDao) dataSource).getTotalsByAccessPoint(topSiteMax);
			if (topSites == null) {
				LOG.debug("getTopSites() - Top Sites=0");
				topSites = new LinkedList<TimedName>();
			} else {
				LOG.debug("getTopSites() - Top Sites={}", topSites.size());
			}
		} finally {
			((AbstractSqlDao) dataSource).close();
		}
		return topSites;
	}

	/**
	 * Finds or creates the request row for a key, using createEntries as a per-pass cache of rows
	 * by domain. requestStat.statSource was set from the key domain, so the lookup and the put use
	 * the same map key.
	 */
	public final void mergeRequestStat(RequestStatisticKey key, ConnectionMetrics requestStat, ResponseStore source, Map<String, List<ConnectionMetrics>> createEntries) {
		try {
			List<ConnectionMetrics> userStatList = null;
			if (createEntries.containsKey(requestStat.statSource)) {
				userStatList = createEntries.get(requestStat.statSource);
			} else {
				userStatList = ((DomainStatisticDao) source).getByDomain(key.domain);
				createEntries.put(key.domain, userStatList);
			}

			ConnectionMetrics userStat = findRequestStat(userStatList, key);
			if (userStat == null) {
				// A new row starts with zeroed open-connection and transfer counters, which only
				// the open-connection pass fills in.
				requestStat.unsecuredWifi = 0;
				requestStat.totalRequests = 0;

				requestStat.startTime = new Date().getTime();
				requestStat.downloadBytes = 0;
				requestStat.uploadBytes = 0;
				ConnectionMetrics dbUserStat = ((DomainStatisticDao) source).insertStatistic(requestStat);
				userStatList.add(dbUserStat);
			} else {
				// The matched row is removed and re-added after accumulating so the cached list
				// holds the updated object for later keys.
				userStatList.remove(userStat);
				accumulate(userStat, requestStat);
				userStatList.add(userStat);
				((DomainStatisticDao) source).updateStatistic(userStat);
			}
			createEntries.put(key.domain, userStatList);
		} catch (SQLException e) {
			LOG.error("Database error", e);
		}
	}

	/**
	 * Finds or creates the user row for the current day key, caching rows by referrer domain for
	 * the rest of the pass; a database error is logged and the store rolled back instead of being
	 * thrown.
	 */
	public final void mergeUserStat(RequestStatisticKey key, ConnectionStats userStat, AccountFileDao source, Map<String, List<ConnectionStatsView>> userStats) throws SQLException {

		try {
			List<ConnectionStatsView> userStatList = null;
			if (userStats.containsKey(userStat.referrerDomain)) {
				userStatList = userStats.get(userStat.referrerDomain);
			} else {
				userStatList = source.getStatsByDomainAndDate(userStat.referrerDomain, currentMonthKey());

				userStats.put(userStat.referrerDomain, userStatList);
			}

			ConnectionStats dbUserStat = findBrowserStat(userStatList, key);
			if (dbUserStat != null) {
				userStatList.remove(dbUserStat);
				copyUserStat(dbUserStat, userStat);
				userStatList.add(dbUserStat);
				source.update(dbUserStat);
			} else {
				// A new row is stamped with the current day key, and the stored row returned by
				// insert replaces userStat so the cache holds what the database holds.
				userStat.date = currentMonthKey();
				userStat = (ConnectionStats) source.insert(userStat);
				userStatList.add(userStat);
			}
			userStats.put(userStat.referrerDomain, userStatList);
		} catch (SQLException e) {
			LOG.error("Database error, userStats", e);
			source.rollback();
		}
	}

	/**
	 * Delete older rows
	 */
	public final void rolloffOldRows() {
		// Post-processing needs the resource store, the config and the blocked-domain store; if
		// any is missing nothing is deleted and the timer is not reset.
		GlobalConfig config = globalConfiguration;
		if (trackedResourceDataSource == null) {
			LOG.warn("No AccountFileStore configured, skipping processing");
			return;
		}
		if (config == null) {
			LOG.warn("No GlobalConfig configured, skipping processing");
			return;
		}
		if (blockedDomainsDAO == null) {
			LOG.warn("No DomainBlacklist configured, skipping processing");
			return;
		}

		long millisSinceLastPost = System.currentTimeMillis();
		final long lastPostProcessingMillis_l = lastPostProcessingMillis;
		long interval = TimeUnit.MILLISECONDS.convert(config.getDataUsagePostProcessingIntervalMinutes(), TimeUnit.MINUTES);
		// Runs at most once per interval: with a 60-minute interval and a last run at T, it runs
		// again only once the clock passes T plus 3,600,000 ms.
		if (millisSinceLastPost > interval + lastPostProcessingMillis_l) {

			try {
				// Loads the current top sites into the intermediate aggregator before old rows are
				// deleted.
				List<TimedName> list = getTopSites2();
				IntermediateAggregator aggregateIntermediate = dataUsageAggregateIntermediate;
				if (aggregateIntermediate != null) {
					aggregateIntermediate.loadDomains(list);
				} else {
					LOG.warn("IntermediateAggregator not configured");
				}
			} catch (SQLException e) {
				LOG.error("Database error", e);
			}

			AccountFileStore s1 = this.trackedResourceDataSource;
			try {
				((AbstractSqlDao) s1).flush();
				Calendar cal = Calendar.getInstance();
				// Resource rows whose last request date is older than the configured number of
				// days are deleted.
				cal.add(Calendar.DATE, config.getDataUsageStatisticsCutoffDays() * -1);
				long resourceTimeStamp = cal.getTimeInMillis();
				int deleted = ((ResourceStatisticSqlDao) s1).connection.delete("resource_statistic", "last_request_date<?", new String[] { String.valueOf(resourceTimeStamp)});

				LOG.info("Deleted {} rows older than {}", deleted, cal.toString());
			} catch (SQLException e) {
				LOG.error("Database error", e);
			} catch (Throwable t) {
				LOG.error("Error processing", t);
			} finally {
				((AbstractSqlDao) s1).close();
				// The timer is reset in finally, so a failed deletion still waits a full interval
				// before the next attempt.
				lastPostProcessingMillis = System.currentTimeMillis();
			}

			// Remove old blocked domains
			try {
				// Blocked domains older than the configured days are pruned separately; a failure
				// here does not affect the resource cleanup.
				long cutOffDateCal = NetUtils.buildTimeMillis(null, null, null, -globalConfiguration.getBlockedDomainsCutoffDays(), 0, 0, 0, 0);
				blockedDomainsDAO.pruneBefore(cutOffDateCal);
			} catch (SQLException e) {
				LOG.warn("Error deleting old blocked items", e);
			}
		}
	}

	/**
	 * Date key for user rows: the current time passed through NetUtils.truncateToDay; rows are
	 * looked up and inserted with it.
	 */
	public final long currentMonthKey() {
		return NetUtils.truncateToDay(System.currentTimeMillis());
	}

	/**
	 * Drops the data sources the cache manager handed in when it started, so no later pass touches
	 * the databases it is closing.
	 */
	public void shutdown() {
		// The registry, config, blocked-domain store and intermediate aggregator are left set; the
		// aggregate methods find the cleared stores null and skip their work.
		LOG.info("Shutting down the data usage aggregator");
		dailyBytesDataSource = null;
		domainStatisticDataSource = null;
		trackedResourceDataSource = null;
		userStatisticDataSource = null;
		monthlyStatisticDataSource = null;
		serverQuotaManager = null;
		ssidSessionsTracker = null;
	}
}
