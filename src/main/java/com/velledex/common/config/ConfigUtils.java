/*
 * Checks named configuration strings against a maximum length.
 */
package com.velledex.common.config;

import app.setup.auth.JsonUtils;
import app.prefs.Diagnostics;

public class ConfigUtils {
  public static void validateFieldLength(String fieldName, String fieldValue,
      int maxLen) throws IllegalArgumentException {
    if (fieldValue != null && fieldValue.length() > maxLen) {
      String msg = fieldName + " exceeds max length: " + maxLen + "\n\tfieldValue=" + fieldValue;
      // An overlong value raises an error only while the debug flag is on; otherwise the call
      // returns normally.
      if (Diagnostics.debugEnabled) {
        throw new IllegalArgumentException("" + JsonUtils.escape(msg));
      }
    }
  }
}
