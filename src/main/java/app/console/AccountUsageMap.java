/*
 * Holds a mutable map of usage statistics keyed by AccountIdentity, so entries merge by account
 * url.
 */
package app.console;

import com.velledex.agent.messaging.model.AccountUsageStat;

import java.util.HashMap;
import java.util.Map;

public class AccountUsageMap {

    public final Map<AccountIdentity, AccountUsageStat> usageByAccount =
            new HashMap<AccountIdentity, AccountUsageStat>();
}
