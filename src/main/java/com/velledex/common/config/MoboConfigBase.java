package com.velledex.common.config;

import java.io.Serializable;

/**
 * A section of the YAML configuration; {@link #validate()} throws IllegalArgumentException when
 * the section is not usable.
 */
public interface MoboConfigBase extends Serializable {
    /**
     * Takes no arguments, so a section can check only its own fields.
     */
    void validate();
}
