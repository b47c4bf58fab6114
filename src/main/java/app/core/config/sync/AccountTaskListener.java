package app.core.config.sync;

import account.store.Account2;
import app.config.sync.TaskListener;

/**
 * Takes the accounts that are added while synchronising.
 */
public interface AccountTaskListener extends TaskListener {
    void addAccount(Account2 account);
}
