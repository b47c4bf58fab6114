/*
 * Creates YAML-file stores, using the constructor's file name inside the given directory.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;

import java.io.File;
import java.io.IOException;

public class PreferencesStoreFactoryYaml implements PreferencesStoreFactory {
    private final String fileName;

    @Override
    public PreferencesStoreAPI create(String fullPath, GlobalConfig config) throws IOException {
        File preferencesYamlPath = new File(fullPath, fileName);
        PreferencesStoreYaml preferencesStore = new PreferencesStoreYaml(preferencesYamlPath);
        // init writes defaults from config when the file is missing or empty, so load works on the
        // returned store.
        preferencesStore.init(config);
        return preferencesStore;
    }

    public PreferencesStoreFactoryYaml(String fileName) {
        this.fileName = fileName;
    }
}
