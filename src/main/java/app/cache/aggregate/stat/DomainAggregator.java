/*
 * Aggregates one domain's request records into three maps of StatisticAggregate keyed by statistic
 * keys. Records with a start date go to deferred aggregates. The rest go to request aggregates,
 * and, when includeResources is set, encrypted ones also go to resource aggregates keyed by
 * ResourceStatisticKey. Records for another domain are only logged. IntermediateAggregator creates
 * one instance per domain per pass and copies its maps into the registry.
 */
package app.cache.aggregate.stat;

import app.traffic.RequestRecord;
import app.logging.LoggerProvider;
import app.util.FormatHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class DomainAggregator {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(DomainAggregator.class.getName());
    public final Map<RequestStatisticKey, StatisticAggregate> requestAggregates = new HashMap<>();
    public final Map<ResourceStatisticKey, StatisticAggregate> resourceAggregates = new HashMap<>();
    public final Map<RequestStatisticKey, StatisticAggregate> deferredAggregates = new HashMap<>();
    public final String domain;
    /**
     * Comes from membership in the aggregator's known-domain set; when false, no resource
     * aggregates are built.
     */
    public final boolean includeResources;

    public DomainAggregator(String domain, boolean includeResources) {
        this.domain = domain;
        this.includeResources = includeResources;
    }

    /**
     * Returns the list size, which also counts records skipped for a domain mismatch; an empty
     * list yields 0 and leaves all maps empty.
     */
    public int aggregate(List<RequestRecord> list) {
        for (RequestRecord requestRecord : list) {
            if (requestRecord.domain.equals(this.domain)) {
                // A non-null startDate sends the record only to the deferred aggregates, never to
                // the request or resource ones.
                if (requestRecord.startDate != null) {
                    RequestStatisticKey requestStatisticKey = new RequestStatisticKey(requestRecord);
                    synchronized (this.deferredAggregates) {
                        // Get-or-create, then accumulate: records with equal keys fold into one
                        // aggregate, so three matching records give one entry with hitCount 3.
                        StatisticAggregate statisticAggregate = (StatisticAggregate) this.deferredAggregates.get(requestStatisticKey);
                        statisticAggregate = statisticAggregate != null ? statisticAggregate : new StatisticAggregate();
                        statisticAggregate.accumulate(requestRecord);
                        this.deferredAggregates.put(requestStatisticKey, statisticAggregate);
                    }
                } else {
                    RequestStatisticKey requestStatisticKey = new RequestStatisticKey(requestRecord);
                    synchronized (this.requestAggregates) {
                        StatisticAggregate statisticAggregate2 = (StatisticAggregate) this.requestAggregates.get(requestStatisticKey);
                        statisticAggregate2 = statisticAggregate2 != null ? statisticAggregate2 : new StatisticAggregate();
                        statisticAggregate2.accumulate(requestRecord);
                        this.requestAggregates.put(requestStatisticKey, statisticAggregate2);
                    }
                    if (this.includeResources) {
                        // Only encrypted records get a resource key; the others are counted at
                        // request level only.
                        if (requestRecord.encrypted) {
                            ResourceStatisticKey resourceStatisticKey = new ResourceStatisticKey(requestRecord);
                            synchronized (this.resourceAggregates) {
                                StatisticAggregate statisticAggregate3 = (StatisticAggregate) this.resourceAggregates.get(resourceStatisticKey);
                                statisticAggregate3 = statisticAggregate3 != null ? statisticAggregate3 : new StatisticAggregate();
                                statisticAggregate3.accumulate(requestRecord);
                                this.resourceAggregates.put(resourceStatisticKey, statisticAggregate3);
                            }
                        }
                    }
                }
            } else {
                LOG.info(FormatHelper.newBuilder("Invalid stat: expected domain=").append(this.domain).append(" stat domain=").append(requestRecord.domain).toString());
            }
        }
        return list.size();
    }
}
