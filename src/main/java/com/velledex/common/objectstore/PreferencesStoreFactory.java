/*
 * Builds a preferences store for a directory path and global configuration.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;

import java.io.IOException;

public interface PreferencesStoreFactory {
    PreferencesStoreAPI create(String fullPath, GlobalConfig config) throws IOException;
}
