/*
 * Loads a MoboConfig from a YAML file with SnakeYAML, building a new Yaml instance for each load
 * from the two supplied factory functions.
 */
package com.velledex.common.config;

import app.prefs.Transform;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class SnakeYamlConfigParser
implements MoboConfigParser {
    private final Transform<Void, BaseConstructor> makeConstructorFn;
    private final Transform<Void, Representer> makeRepresenterFn;

    public SnakeYamlConfigParser(Transform<Void, BaseConstructor> makeConstructorFn, Transform<Void, Representer> makeRepresenterFn) {
        this.makeConstructorFn = makeConstructorFn;
        this.makeRepresenterFn = makeRepresenterFn;
    }

    @Override
    public MoboConfig loadMoboConfig(String fileName) throws FileNotFoundException {
        FileReader fileReader = null;
        // Both factories are called with null on every load, so each parse gets its own
        // constructor and representer.
        Yaml yaml = new Yaml(this.makeConstructorFn.func(null), this.makeRepresenterFn.func(null));
        try {
            fileReader = new FileReader(fileName);
            MoboConfig moboConfig = yaml.loadAs(fileReader, MoboConfig.class);
            return moboConfig;
        }
        catch (FileNotFoundException ex) {
            throw ex;
        }
        finally {
            // The reader is closed whether parsing succeeds or fails; errors from close are
            // dropped, so they never replace the result or an exception already thrown.
            if (fileReader != null) {
                try {
                    fileReader.close();
                }
                catch (IOException e) {
                    // closing errors are ignored
                }
            }
        }
    }
}
