/*
 * Contract for opening an account manager for a given directory.
 */
package com.velledex.common.objectstore;

import app.account.store.AccountManager;

import java.io.IOException;

public interface AccountStoreFactory {
    public AccountManager create(final String directory) throws IOException;
}
