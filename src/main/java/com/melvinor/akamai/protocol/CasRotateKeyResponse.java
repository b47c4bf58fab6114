package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

/**
 * Rotation reply holding the new key; toString prints the key value.
 */
@SuppressWarnings("unused")
public class CasRotateKeyResponse
    extends Response {

  public String key_id;
  public String key_type;
  public String key;

  @Override
  public String toString() {
    return getClass().getSimpleName() + ": " +
        "key_id=" + key_id +
        ", key_type=" + key_type +
        ", key=" + key;
  }
  
}
