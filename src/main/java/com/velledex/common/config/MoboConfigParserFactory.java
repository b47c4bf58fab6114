/*
 * Supplies a config parser and a YAML file merger to callers.
 */
package com.velledex.common.config;

import app.prefs.FileMerger;

public interface MoboConfigParserFactory {

  public MoboConfigParser create();

  public FileMerger getYmlMerger();
}
