/*
 * Stores AgentPreferences as a YAML document in one file, using SnakeYAML to dump the object as a
 * plain map and to load it back as AgentPreferences. init, save and load all synchronise on one
 * private lock, so a single instance never reads while it writes. init seeds the file with
 * defaults built from the config when it is absent or empty.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;

import app.prefs.TextUtils2;
import app.logging.LoggerProvider;
import app.cache.key.AgentPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.slf4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

public class PreferencesStoreYaml implements PreferencesStoreAPI {
    private final Yaml mapper = new Yaml();
    private final File preferencesPath;
    private final Object lock = new Object();
    private static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(PreferencesStoreYaml.class.getSimpleName());

    // Writes default preferences when the file is missing or empty.
    public void init(GlobalConfig config) throws IOException {
        synchronized (this.lock) {
            // A length below one covers a new empty file as well as a missing one; in both cases
            // defaults are written.
            if (!this.preferencesPath.exists() || this.preferencesPath.length() < 1) {
                LOGGER.warn("INIT prefs yaml. exists={} size={}", Boolean.valueOf(this.preferencesPath.exists()), Long.valueOf(this.preferencesPath.length()));
                save(new AgentPreferences(config));
            }
        }
    }

    @Override
    public void save(AgentPreferences preferences) throws IOException {
        synchronized (this.lock) {
            // FileOutputStream truncates the file before writing, and the writer always encodes
            // UTF-8; try-with-resources closes it even if the dump fails.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(this.preferencesPath), TextUtils2.UTF8)) {
                // Tag.MAP dumps the object as an untagged map, so the file holds no class tag and
                // load names the target type itself.
                writer.write(this.mapper.dumpAs(preferences, Tag.MAP, DumperOptions.FlowStyle.AUTO));
            }
        }
    }

    @Override
    public AgentPreferences load() throws IOException {
        synchronized (this.lock) {
            FileReader reader = new FileReader(this.preferencesPath);
            try {
                return this.mapper.loadAs(reader, AgentPreferences.class);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public PreferencesStoreYaml(File preferencesPath) {
        this.preferencesPath = preferencesPath;
    }
}
