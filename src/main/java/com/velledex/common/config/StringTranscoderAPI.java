package com.velledex.common.config;

/**
 * Turns a value into its transcoded form.
 */
public interface StringTranscoderAPI {
    /**
     * The interface fixes no rule for null values.
     */
    String transcode(String value);
}
