/*
 * Wraps an account so that hash-based collections treat two accounts with equal url values as the
 * same key.
 */
package app.console;

import account.store.Account2;

public class AccountIdentity {

    public Account2 account;

    public AccountIdentity(Account2 account) {
        this.account = account;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AccountIdentity) {
            AccountIdentity other = (AccountIdentity) o;
            // Equality and hashCode both use only account.url, which keeps them consistent; other
            // account fields are ignored.
            return other.account.url.equals(account.url);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return account.url.hashCode();
    }
}
