package com.velledex.common.config;

import app.prefs.paths.AppPaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** Tests' access to the config bundled in the app's assets. */
public final class BundledConfig {
    /**
     * Static helpers only; no instances.
     */
    private BundledConfig() {
    }

    /**
     * Points the runtime and user folders into tmp and copies the bundled config into the runtime
     * folder, as the app does at its first start; the config is read from there on its next use.
     * Answers the copied file.
     */
    public static File install(TemporaryFolder tmp) throws IOException {
        // newFolder throws if a folder of that name already exists, so install can run only once
        // per TemporaryFolder.
        File bin = tmp.newFolder("bin");
        File user = tmp.newFolder("user");
        AppPaths.BIN_DIR.setPath(bin.getPath());
        AppPaths.BIN_DIR.setDirectoryPath(bin.getPath() + File.separator);
        AppPaths.USER_DIR.setPath(user.getPath());
        AppPaths.USER_DIR.setDirectoryPath(user.getPath() + File.separator);
        // Reset before copying, so the next get() parses the copy in the new bin folder.
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        File config = new File(bin, MoboConfigInstance.getName());
        copyTo(config);
        return config;
    }

    /** The bundled config, parsed from a copy in a temporary file. */
    public static MoboConfig load() throws IOException {
        // Parsed straight from a temp file: neither AppPaths nor MoboConfigInstance is touched.
        File yml = File.createTempFile("mobo_config", ".yml");
        yml.deleteOnExit();
        copyTo(yml);
        return new MoboConfigParserFactoryImpl().create().loadMoboConfig(yml.getPath());
    }

    private static void copyTo(File file) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("mobo_config.yml")) {
            // createTempFile has already made the file, and Files.copy fails on an existing target
            // without REPLACE_EXISTING.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
