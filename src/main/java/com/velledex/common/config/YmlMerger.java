package com.velledex.common.config;

import app.prefs.FileMerger;
import app.prefs.paths.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Merges YAML files in order: a later file's mappings override the earlier ones key by key
 * (nested mappings are merged, other values replaced).
 */
public class YmlMerger implements FileMerger {

    @Override
    public File mergeToFile(String dstPath, String[] paths) throws IOException {
        // LinkedHashMap keeps the order in which keys first appear, and a later override keeps the
        // key's original position.
        Map<String, Object> merged = new LinkedHashMap<>();
        Yaml yaml = new Yaml();
        for (String path : paths) {
            try (InputStream in = new FileInputStream(path)) {
                Object doc = yaml.load(in);
                // An empty file loads as null and is skipped; a scalar or a list at top level is
                // rejected.
                if (doc instanceof Map) {
                    merge(merged, (Map<?, ?>) doc);
                } else if (doc != null) {
                    throw new IOException("YML file is not a mapping: " + path);
                }
            } catch (RuntimeException e) {
                throw new IOException("Invalid YML file " + path + ": " + e.getMessage(), e);
            }
        }
        File dst = new File(dstPath);
        // A relative path resolves against the user directory when it is set, else against the
        // process working directory.
        if (!dst.isAbsolute() && AppPaths.USER_DIR.path != null) {
            dst = new File(AppPaths.USER_DIR.path, dstPath);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The output is always UTF-8, whatever the platform default charset.
        try (Writer out = new OutputStreamWriter(new java.io.FileOutputStream(dst), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(merged, out);
        }
        return dst;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<?, ?> from) {
        for (Map.Entry<?, ?> e : from.entrySet()) {
            // Keys are turned into strings, so the YAML keys 1 and "1" become one entry and the
            // later value wins.
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            Object old = into.get(key);
            if (old instanceof Map && value instanceof Map) {
                // Merging into a copy leaves the map loaded from the earlier file unchanged.
                Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) old);
                merge(copy, (Map<?, ?>) value);
                into.put(key, copy);
            } else {
                // A null or non-map value replaces the old one outright, e.g. a: {x: 1} then a: 2
                // gives a: 2.
                into.put(key, value);
            }
        }
    }
}
