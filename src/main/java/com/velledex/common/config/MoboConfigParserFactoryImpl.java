/*
 * Builds a SnakeYAML-based config parser whose constructor and representer skip unknown properties
 * unless debug diagnostics are on, and hands out a fresh YmlMerger.
 */
package com.velledex.common.config;

import app.prefs.Diagnostics;
import app.prefs.FileMerger;
import app.prefs.Transform;

import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

public class MoboConfigParserFactoryImpl implements MoboConfigParserFactory {

  @Override
  public MoboConfigParser create() {
    // Read once per create() call, so both transforms below share the same setting; with debug on,
    // unknown keys are not skipped.
    final boolean ignoreUnknowns = !Diagnostics.debugEnabled;
    return new SnakeYamlConfigParser(new Transform<Void, BaseConstructor>() {

      @Override
      public BaseConstructor func(Void param) {
        // Each invocation of this transform builds a new Constructor.
        Constructor constructor = new Constructor();
        constructor.getPropertyUtils().setSkipMissingProperties(ignoreUnknowns);
        return constructor;
      }
    }, new Transform<Void, Representer>() {

      @Override
      public Representer func(Void param) {
        Representer representer = new Representer();
        representer.getPropertyUtils().setSkipMissingProperties(ignoreUnknowns);
        // the Yaml hands the representer's property utils to the constructor: bind fields, as on a device
        representer.getPropertyUtils().setBeanAccess(org.yaml.snakeyaml.introspector.BeanAccess.FIELD);
        return representer;
      }
    });
  }

  @Override
  public FileMerger getYmlMerger() {
    // A new merger instance is returned on every call.
    return new YmlMerger();
  }
}
