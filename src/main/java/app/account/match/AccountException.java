/*
 * Checked exception tying a failure to the Account2 it concerns, with retryable and fatal flags
 * fixed in the constructor and exposed both as public final fields and through getters.
 */
package app.account.match;

import account.store.Account2;

public class AccountException extends Exception {
    public final Account2 account;
    public final boolean isRetryable;
    public final boolean isFatal;

    public AccountException(Account2 account, boolean retryable, boolean fatal) {
        this.account = account;
        this.isRetryable = retryable;
        this.isFatal = fatal;
    }

    public final Account2 getAccount() {
        return this.account;
    }

    public boolean isRetryable() {
        return this.isRetryable;
    }

    public boolean isFatal() {
        return this.isFatal;
    }
}
