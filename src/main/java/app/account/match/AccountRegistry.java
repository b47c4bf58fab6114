/*
 * Keeps a class-wide logger and a public mutable HashSet of Account2 entries, in which duplicates
 * are judged by Account2's equals and hashCode.
 */
package app.account.match;

import account.store.Account2;
import app.logging.LoggerProvider;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class AccountRegistry {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(AccountRegistry.class.getName());
    public final Set<Account2> accounts = new HashSet<>();

}
