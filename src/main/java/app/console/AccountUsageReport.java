/*
 * Pairs per-account usage statistics, keyed by the account object itself rather than its url, with
 * a list of stat buckets; both start empty and stay mutable.
 */
package app.console;

import f.g.q.client.stats.StatBucket;
import account.store.Account2;
import com.velledex.agent.messaging.model.AccountUsageStat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountUsageReport {

    public final Map<Account2, AccountUsageStat> usageByAccount =
            new HashMap<Account2, AccountUsageStat>();
    public final List<StatBucket> entries =
            new ArrayList<StatBucket>();

}
