package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

/**
 * Registration reply carrying the issued key and the ids assigned to the device.
 */
@SuppressWarnings("unused")
public class CasRegisterResponse extends Response {

  public String key_id;
  public String key_type;
  public String key;
  public String customer_id;
  public String device_id;

  @Override
  public String toString() {
    // Includes the key itself, so logging this object prints it.
    return getClass().getSimpleName() + ": " +
        "customer_id=" + customer_id +
        ", device_id=" + device_id +
        ", key=" + key +
        ", key_id=" + key_id +
        ", key_type=" + key_type;
  }

}
