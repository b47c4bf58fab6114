package app.cache.usage.account;

import app.core.config.sync.AccountTaskListener;

/**
 * The account store the dynamic cache allocator enables, resizes and removes accounts in; new
 * accounts are handed to it as account tasks.
 */
public interface AccountManager extends AccountTaskListener {
}
