package com.velledex.common.config;

import java.io.FileNotFoundException;

/**
 * Reads a {@link MoboConfig} from a YAML file.
 */
public interface MoboConfigParser {
    /**
     * FileNotFoundException is the only checked failure callers must handle.
     */
    MoboConfig loadMoboConfig(String fileName) throws FileNotFoundException;
}
